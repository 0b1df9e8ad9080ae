/*
 * Calls listener.tellTime() about once a second after start(). A Timer thread posts message 2 to a
 * Handler bound to the thread that built this object, and the Handler calls the listener on that
 * thread unless stop() has set the stopped flag.
 */
package cn.lanrabex.social.library.Utils;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TimeEnumerator {
	
	private TimerTask timerTask;
	private Timer timer;
	
	TimeEnumeratorListener listener;
	Handler handler;
	
	boolean stopped ;
	
	public TimeEnumerator(TimeEnumeratorListener listener2) {
		listener = listener2;
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:{
					// Messages queued before stop() can still arrive after the timer is cancelled,
					// so the flag is checked on delivery.
					if(!stopped){
						listener.tellTime();
					}
					break;}
				default:
					break;
				}
				super.handleMessage(msg);
			}
			
		};
	}
	
	
	public void start(){
		// Cancelling any earlier timer lets start() be called again without leaving two timers
		// ticking.
		if(timer!=null){
			timer.cancel();
		}
		stopped = false;
		timerTask =new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(2);
			}
		};
		timer = new Timer();
		// The first tick comes one second after start, then one every second.
		timer.schedule(timerTask, 1000, 1000);
	}
	
	public void stop(){
		stopped = true;
		if(timer!=null){
			timer.cancel();
		}
		
		timerTask = null;
	}

}
