/*
 * Coordinates a recording session around one VideoAudioRecordManager: an AudioDataRecord thread
 * feeds it audio, while encodeVideoFrame colour-converts each video frame and queues it there.
 * startMp4Encoding opens the output file and starts the manager's encoding thread once.
 * startRecording, pauseRecording and the put-data methods control what the manager accepts.
 * release stops audio and either lets the encoding thread wind down or releases the manager
 * directly.
 */
package cn.lanrabex.social.library.multimedia;

import android.os.Handler;

import cn.lanrabex.social.library.Utils.ColorfilteInterface;

public class RecordVideoAduio{
	private AudioDataRecord audioRecord;
	private boolean running;
	private int height;
	private int width;
	private boolean mp4Started = false;
	private VideoAudioRecordListener listener;
	private VideoAudioRecordManager videoAudioManager;
	private String outputPath;
	private ColorfilteInterface colorFilter;
	private Handler handler;
	public RecordVideoAduio(Handler pHandler,int pWidth,int pHeight,String pOutPath,VideoAudioRecordListener videoring){
		this.height = pHeight;
		this.width = pWidth;
		outputPath = pOutPath;
		listener = videoring;
		// listener is assigned first because initManager passes it to the new manager.
		initManager();
		handler = pHandler;
	}

	private void startAudioRecord() {
		// Stops any earlier audio thread so only one feeds the manager.
		stopAudioRecord();
		audioRecord = new AudioDataRecord(videoAudioManager,handler);
		audioRecord.setRunning(true);
		new Thread(audioRecord).start();
	}

	private void stopAudioRecord() {
		if (audioRecord != null) {
			audioRecord.setRunning(false);
			// Only signals the thread to stop; it is not waited for.
			audioRecord = null;
		}
	}
	private void initManager() {
		if(videoAudioManager == null)
			videoAudioManager = new VideoAudioRecordManager(3,listener);
		
	}
	public void startRecording() {
		// Audio is started only on a change from not running, so repeated calls do not spawn more
		// threads.
		if(!running)
			startAudioRecord();
		running = true;
		videoAudioManager.StartPutData();
	}
	public void stopPutData()
	{
		videoAudioManager.stopPutData();
	}
	public void pauseRecording() {
		running = false;
		stopAudioRecord();
	}

	public void release() {
		running = false;
		stopAudioRecord();
		// Once encoding has started, the manager's own thread releases it after the batch in hand.
		if(videoAudioManager != null) {
			if(mp4Started)
				videoAudioManager.setRunning(false);
			else
				videoAudioManager.release();
		}
		// After release, encodeVideoFrame sees null and ignores further frames.
		videoAudioManager = null;
		if(colorFilter != null)
		{
			colorFilter.CloseEffect();
		}
	}
	public void finishPutData()
	{
		videoAudioManager.finishPutData();
	}
	public void removeLastSegment()
	{
		videoAudioManager.removeLastSegment();
	}
	public int encodeVideoFrame(byte[] data, int width, int height,int format,
			long timestamp) {
		
		if(videoAudioManager != null)
		{
			if(colorFilter==null)
			{
				colorFilter = new ColorfilteInterface();
				colorFilter.InitEffect(width, height);
			}
			byte[] inyuvData = new byte[data.length];
			// Converts into a fresh buffer of the same length, which is what gets queued.
			colorFilter.ConvertColor(data, data.length, inyuvData, inyuvData.length, width, height, 1);
			// type 2 marks a video frame
			videoAudioManager.enqueueData(inyuvData, inyuvData.length,2,timestamp);
		}
		// Always returns 0, whether or not the frame was queued.
		return 0;
	}


	public void startMp4Encoding(int fps) {
		// Runs at most once; mp4Started also tells release whether the encoding thread owns
		// shutdown. 44100 and 2 are the sample rate and channel count passed to startMuxer.
		if (!mp4Started) {
			videoAudioManager.startMuxer(outputPath, 3, width, height, fps, 44100, 2);
			mp4Started = true;
			videoAudioManager.setRunning(true);
			new Thread(videoAudioManager).start();
		}
	}

}
