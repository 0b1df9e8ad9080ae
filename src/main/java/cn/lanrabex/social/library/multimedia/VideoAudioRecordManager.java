/*
 * Encoding stage of the recorder. Packets arrive through enqueueData into a YUVPCMDataManager,
 * which groups them into lists. run() takes the lists in order and, for list number count, reads
 * any payload not held in memory from the temp file named by that count, then sends video to the
 * muxer and gathers audio into fixed-size chunks. The loop ends when no list is waiting or
 * setRunning(false) is called; release then closes the muxer and effect and notifies the listener
 * at most once. startMuxer must be called before run so the muxer is open.
 */
package cn.lanrabex.social.library.multimedia;

import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.Utils.ColorfilteInterface;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.SaveFlvAndMP4Interface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.List;

public class VideoAudioRecordManager implements Runnable  {
	private static String logTag = "VideoAudioRecordManager";
	private boolean mp4Started;
	private int queueCapacity;

	
	private final Object lock = new Object();
	private volatile boolean running;

	private YUVPCMDataManager dataManager;
	private SaveFlvAndMP4Interface muxer=null;
	
	/**
	 * Audio goes to the muxer in 8192-byte chunks; audioBuff holds the leftover (at most 8191
	 * bytes) plus a new packet, so a packet of up to 12289 bytes fits in 20480.
	 */
	private static int maxAudioCount = 8192;
	private byte[] audioBuff = new byte[20480];
	private int audioCount = 0;
	private int frameSize;
	private ColorfilteInterface colorFilter;
	private boolean colorFilterEnabled = false;
	
	private VideoAudioData strRecordData;
	private VideoAudioRecordListener listener;

	public VideoAudioRecordManager(int capacity,VideoAudioRecordListener videoring) {
		queueCapacity = capacity;
		dataManager = new YUVPCMDataManager();
		listener = videoring;
		
		muxer = new SaveFlvAndMP4Interface();
	}

	public void startMuxer(String filePath, int mime, int width, int height,
			int fps, int sampleRateInHz, int channelCount) {
		mp4Started = true;
		muxer.open(filePath, fps, width, height, sampleRateInHz, 16, channelCount);
	}

	@Override
	public void run() {
		int count = 0;	
		while (isRunning()) {
			processCachedFile(count);
			count++;
		}

		release();
	}

	private void writeAudioChunks() {
		if (strRecordData.getData() == null) {
			return;
		}
		synchronized (this) {
			System.arraycopy(strRecordData.getData(), 0, audioBuff, audioCount,
					strRecordData.getLength());
			audioCount += strRecordData.getLength();
		}

		// Example: 3000 leftover bytes plus a 6000-byte packet make 9000, so one 8192-byte chunk
		// is sent and the remaining 808 bytes move to the front. Each chunk carries the current
		// packet's timestamp.
		if (audioCount >= maxAudioCount) {
			while (audioCount >= maxAudioCount) {
				byte[] temp = new byte[maxAudioCount];
				System.arraycopy(audioBuff, 0, temp, 0, maxAudioCount);
				long audiotime = strRecordData.getTimestamp();
				muxer.appendAudio(temp, maxAudioCount, audiotime);
				audioCount -= maxAudioCount;
				System.arraycopy(audioBuff, maxAudioCount, audioBuff, 0,
						audioCount);
			}
		}
	}

	private void encodeVideoFrame() {
		if (strRecordData.getData() == null) {
			return;
		}
		if(colorFilterEnabled)
		{
			try {
				byte[] temp = new byte[strRecordData.getData().length];
				System.arraycopy(strRecordData.getData(), 0, temp, 0, strRecordData.getLength());
				long tm = System.currentTimeMillis();
				applyColorFilter(temp);
				byte[] inyuvData = new byte[temp.length];
				int rev = colorFilter.ConvertColor(temp, temp.length, inyuvData, inyuvData.length, frameSize, frameSize, 1);
				long timestamp = strRecordData.getTimestamp();
				muxer.appendVideo(inyuvData, rev, timestamp);
				String str = String.format(" videoEncode timer = %d", (System.currentTimeMillis() - tm));
				LogUtil.logDebug(logTag, str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else
		{
			// Without the filter the stored bytes and length go straight to the muxer.
			long timestamp = strRecordData.getTimestamp();
			muxer.appendVideo(strRecordData.getData(), strRecordData.getLength(), timestamp);
		}
	}

	public void enqueueData(byte[] inData, int nLength, int format,long timestamp) {
		// Packets with zero or negative length are dropped.
		if (nLength > 0) {
			dataManager.putData(inData, nLength,format, timestamp);
		}
	}

	public void release() {
		dataManager.release();
		
		// The muxer is closed only if startMuxer opened it; clearing the listener afterwards
		// limits encodeMP4Complete to one call.
		if (muxer != null && mp4Started) {
			mp4Started = false;
			muxer.close();
		}
		muxer=null;
		
		if(colorFilter != null)
			colorFilter.CloseEffect();
		colorFilter = null;
		
		if(listener != null)
			listener.encodeMP4Complete();
		listener = null;
	}

	public void setRunning(boolean isRunning) {
		synchronized (lock) {
			running = isRunning;
			// Wakes one thread waiting on lock when running is switched on.
			if (running)
				lock.notify();
		}
	}

	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	private void applyColorFilter(byte[] temp) throws Exception{
		colorFilter.EncodeEffect(temp, temp.length);
	}
	
	public void StartPutData()
	{
		dataManager.StartPutData();
	}
	public void stopPutData()
	{
		dataManager.stopPutData();
	}
	public void finishPutData()
	{
		dataManager.finishPutData();
	}
	public void removeLastSegment()
	{
		dataManager.removeLastSegment();
	}
	/**
	 * Lists are numbered by count from 0, so the nth list reads its missing payloads from file
	 * n.tmp in the video directory. The file is opened even when every payload is in memory. If it
	 * cannot be opened or read, the exception is printed and the rest of that list is lost, since
	 * the list was already removed.
	 */
	private void processCachedFile(int count) {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		List<List<VideoAudioData>> list = dataManager.getDataLists();
		if (list.size() > 0) {
			List<VideoAudioData> singletemplist = list.remove(0);
			try {		
				fis = new FileInputStream(FileManager.getInstance()
						.getVideoDir() + count + ".tmp");
			    ois = new ObjectInputStream(fis);
				
				while (singletemplist.size() > 0) {
					strRecordData =  singletemplist.remove(0);
					// frames without payload in memory were cached in the temp file
					if (strRecordData.getData() == null) {
						byte[] temp = new byte[strRecordData.getLength()];
						// readFully consumes exactly length bytes in list order, so the file must
						// hold the missing payloads in the same order.
						ois.readFully(temp);
						strRecordData.setData(temp);
					}

					// Type 2 is encoded as video and type 1 as audio; any other type is skipped.
					if (strRecordData.getType() == 2) {
						// encode
						encodeVideoFrame();
					}else if(strRecordData.getType() == 1)
					{
						//write audio data
						writeAudioChunks();
					}
				}

				
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				try {
					if(fis != null)
						fis.close();
					if(ois != null)
						ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			
		}else {
			// An empty set of lists ends run(), which then releases the manager; lists added
			// afterwards are not processed by this thread.
			setRunning(false);
		}
	}
}
