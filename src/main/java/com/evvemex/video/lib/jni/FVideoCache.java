/*
 * Runs native code that turns a source media file into cached raw YUV and PCM files plus an info
 * file holding a JSON array of per-frame times. It then exposes the cache as read-only
 * FileChannels and an int array. cacheVideoFile drops the previous times and PCM channel, runs
 * nativeCache, then calls fetchVideoCache to reopen the YUV channel and parse the times. The
 * accessors load lazily when their field is null, so they also work on a cache written earlier.
 * The index lookups read mYUVImageTimes directly and need it loaded first.
 */
package com.evvemex.video.lib.jni;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONException;

public class FVideoCache {
	private static final String TAG = "FVideoCache";
	/**
	 * Constructor 构造函数
	 */
	public FVideoCache(String cachePath, String yuvFileName, String pcmFileName, String infoFileName) {
		// All three file paths are fixed here by joining the cache directory and a name with "/".
		// No other method changes them.
		mCachePath = cachePath;
		mYUVFileName = mCachePath + "/" + yuvFileName;
		mPCMFileName = mCachePath + "/" + pcmFileName;
		mInfoFileName = mCachePath + "/" + infoFileName;
	}

	
	/**
	 * 缓存视频文件
	 */
	public void cacheVideoFile(String fn) {
		// The native cache object is created for this call and deleted once the cache is written.
		if (mNativeVideoCache == 0) {
			mNativeVideoCache = createNativeVideoCache();
		}
		// Clearing the times and closing the PCM channel makes the accessors reload from the newly
		// written files instead of returning data from an earlier run.
		mYUVImageTimes = null;
		if (mPCMFileChannel != null) {
			try {
				mPCMFileChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mPCMFileChannel = null;
		}
		int ret = nativeCache(fn, mYUVFileName, mPCMFileName, mNativeVideoCache);
		// The native result is only logged; fetchVideoCache runs whatever it returns.
		Log.v(TAG, "nativeCache return: " + ret);
		fetchVideoCache();
		deleteNativeVideoCache(mNativeVideoCache);
		mNativeVideoCache = 0;
	}

	/**
	 * Shows a progress dialog and caches on a new thread. The dialog is cancelled when caching
	 * finishes, even if it threw, and cancel also fires cancelListener.
	 */
	public void cacheVideoFile(Context context, String message, DialogInterface.OnCancelListener cancelListener, final String fn) {
		final ProgressDialog dialog = ProgressDialog.show(context, "", message);
		dialog.setOnCancelListener(cancelListener);
		new Thread() {
			public void run() {
				try {
					cacheVideoFile(fn);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.cancel();
			}
		}.start();
	}

	/**
	 * 静态初始化
	 */
	static {
		System.loadLibrary("FaceVideoLib1");
	}

	/**
	 * Lazily loads times and the YUV channel together; can still return null if loading failed.
	 */
	public int[] timesArray() {
		if (mYUVImageTimes == null)
			fetchVideoCache();
		return mYUVImageTimes;
	}

	public FileChannel yuvFileChannel() {
		if (mYUVFileChannel == null) {
			fetchVideoCache();
		}
		return mYUVFileChannel;
	}

	public FileChannel pcmFileChannel() {
		if (mPCMFileChannel == null) {
			try {
				mPCMFileChannel = new FileInputStream(mPCMFileName).getChannel();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mPCMFileChannel;
	} 

	/**
	 * 获取当前帧数生成时间
	 */
	int timeOfImageByIndex(int index) {
		// Indexes past the end yield -1 rather than an exception; a negative index still throws
		// ArrayIndexOutOfBoundsException.
		if (index >= mYUVImageTimes.length)
			return -1;
		return mYUVImageTimes[index];
	}
	
	/**
	 * 获取当前帧数
	 */
	int indexOfImageByTime(long time /* ms */) {
		// Returns the first index whose time is at least the query. Example with times {0,40,80}:
		// time 50 skips 0 and 40 and stops at 80, giving 2. Time 100 gives 3 (the length), and a
		// time below the first entry gives 0.
		int index = 0;
		if (time >= mYUVImageTimes[0])
			for (int v : mYUVImageTimes) {
				if (time <= v) {
					break;
				}
				++index;
			}
		return index;
	}
	
	/**
	 * 获取导出的总时间
	 */
	public int durationOfVideo() {
		int length = mYUVImageTimes.length;
		// The last frame time stands for the duration; an empty array gives 0.
		return length <= 0 ? 0 : mYUVImageTimes[length - 1];
	}

	/**
	 * 文件存储路径
	 */
	private String mCachePath;

	/**
	 * YUV 缓存文件
	 */
	private String mYUVFileName;
	
	/**
	 * PCM 缓存音频文件
	 */
	private String mPCMFileName;
	
	/**
	 * 当前缓存信息文件
	 */
	private String mInfoFileName;

	/**
	 * 缓存YUV 文件的只读通道
	 */
	private FileChannel mYUVFileChannel;
	
	/**
	 * 缓存PCM 文件的只读通道
	 */
	private FileChannel mPCMFileChannel;

	/**
	 * 每帧YUV 数据生成时刻
	 */
	private int[] mYUVImageTimes;

	/**
	 * Native视频缓存指针
	 */
	private int mNativeVideoCache;

	/**
	 * 创建缓存对象
	 */
	private native int createNativeVideoCache();

	/**
	 * 缓存视频文件
	 */
	private native int nativeCache(String srcFileName, String dstFileName, String dstAPCMFileName, int handle);
		
	/**
	 * 释放缓存对象
	 */
	private native void deleteNativeVideoCache(int handle);

	/**
	 * Frees a native handle left by a cacheVideoFile that threw before deleting it, and closes
	 * both channels. super.finalize runs in finally.
	 */
	@Override
	protected void finalize() {
		try {
			if (mNativeVideoCache != 0) {
				deleteNativeVideoCache(mNativeVideoCache);
				mNativeVideoCache = 0;
			}
			try {
				if (mYUVFileChannel != null)
					mYUVFileChannel.close();
				if (mPCMFileChannel != null)
					mPCMFileChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The old YUV channel is closed before a new one is opened, so repeated loads do not keep
	 * earlier descriptors. On an IOException or JSONException the error is only printed, and
	 * fields keep whatever was assigned before the failing step.
	 */
	private void fetchVideoCache() {
		JSONArray array;
		try {
			if (mYUVFileChannel != null) {
				mYUVFileChannel.close();
				mYUVFileChannel = null;
			}
			mYUVFileChannel = new FileInputStream(mYUVFileName).getChannel();
			// The whole info file is read as one string and parsed as a JSON array.
			array = new JSONArray(FileUtilities.readFile(new File(mInfoFileName)));
			int len = array.length();
			mYUVImageTimes = new int[len];
			for (int i = 0; i < len; ++i) {
				// getInt throws JSONException for an entry that is not a number, leaving later
				// slots at 0.
				mYUVImageTimes[i] = array.getInt(i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the times as a JSON array to the info file, in the same format fetchVideoCache
	 * parses.
	 */
	private void setYUVImageTimes(int[] times) {
		mYUVImageTimes = times;
		try {
			JSONArray array = new JSONArray();
			for (int v : mYUVImageTimes) {
				array.put(v);
			}
			FileWriter writer = new FileWriter(mInfoFileName);
			writer.write(array.toString());
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
