/*
 * Worker thread that takes queued response tasks in order and passes each packet to its
 * transaction's onResponseReceived, dropping tasks that have no transaction.
 */
package com.dalnetix.socket;

import com.dalnetix.client.AllStarClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketHandlerThread extends Thread {
	
	private BlockingQueue<HandleTask> queue = new LinkedBlockingQueue<HandleTask>();
	
	public SocketHandlerThread(){
		super("CinSocketHandlerThread");		
	}

	public void enqueue(HandleTask task){
		try{
			queue.put(task);
		}catch(InterruptedException e){	}
	}
	
	@Override
	public void run() {
		AllStarClient.installCrashHandler();
		HandleTask task = null;
		
		// The loop checks AllStarClient.isStarted() before each take. An interrupt only wakes a
		// waiting take, and the thread ends once that check is false. Exceptions from a handler
		// are printed and the loop goes on.
		while(AllStarClient.isStarted()){
			try{
				task = queue.take();
				
				if(task != null && task.session!=null)task.session.onResponseReceived(task.packet);
			}catch(InterruptedException e){}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		System.out.println("----------Task STOP!!------");
	}
}
