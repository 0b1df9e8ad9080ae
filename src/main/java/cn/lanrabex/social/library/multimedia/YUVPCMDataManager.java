package cn.lanrabex.social.library.multimedia;

import cn.lanrabex.social.library.DataCenter.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Spools recorded frames and sound to disk: take n (0-based, from StartPutData to stopPutData)
 * goes to the video dir's "n.tmp", and its list keeps each entry's type, length and time with the
 * payload left null, in the order written. VideoAudioRecordManager reads the takes back in order.
 */
public class YUVPCMDataManager {

	private final List<List<VideoAudioData>> dataLists = Collections.synchronizedList(new ArrayList<List<VideoAudioData>>());
	private List<VideoAudioData> currentList;
	private ObjectOutputStream currentStream;
	private int takeCount = 0;

	private File takeFile(int take) {
		return new File(FileManager.getInstance().getVideoDir() + take + ".tmp");
	}

	public synchronized void StartPutData() {
		stopPutData();
		try {
			currentStream = new ObjectOutputStream(new FileOutputStream(takeFile(takeCount)));
			currentList = new ArrayList<VideoAudioData>();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void putData(byte[] data, int len, int type, long timestamp) {
		if (currentStream == null) {
			return;
		}
		try {
			currentStream.write(data, 0, len);
			VideoAudioData entry = new VideoAudioData();
			entry.setDataWithTimestamp(data, len, type, timestamp);
			entry.setData(null);
			currentList.add(entry);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeStream() {
		try {
			currentStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		currentStream = null;
	}

	public synchronized void stopPutData() {
		if (currentStream != null) {
			closeStream();
			dataLists.add(currentList);
			takeCount++;
		}
	}

	/**
	 * Drops the take being recorded.
	 */
	public synchronized void finishPutData() {
		if (currentStream != null) {
			closeStream();
			takeFile(takeCount).delete();
		}
	}

	/**
	 * Drops the last finished take and its file.
	 */
	public synchronized void removeLastSegment() {
		if (takeCount > 0) {
			dataLists.remove(--takeCount);
			takeFile(takeCount).delete();
		}
	}

	public List<List<VideoAudioData>> getDataLists() {
		return dataLists;
	}

	public synchronized void release() {
		finishPutData();
		dataLists.clear();
		for (int i = 0; i < takeCount; i++) {
			takeFile(i).delete();
		}
	}
}
