/*
 * Asks the native fvideo library to decode a video into a raw YUV file, a PCM file and an info
 * file holding a JSON array of frame times, then reads these back. fetchVideoCache loads the YUV
 * channel and the times together, either right after caching or lazily. The PCM channel opens on
 * its own first request. The native object lives only for the length of one cacheVideoFile call.
 */
package com.obvalin.fvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONException;

public class FVideoCache {
	
	private final static String TAG = "FVideoCache";
	
	static{
		System.loadLibrary("fvideo");
	}
	private native int createNativeVideoCache();
	private native int nativeCache(String videoFileName, String yuvFileName, String pcmFileName, int nativeObject);
	private native void deleteNativeVideoCache(int nativeObject);
	
	private FileChannel mYUVFileChannel;
	private FileChannel mPCMFileChannel;
	private int[] mYUVImageTimes;
	private int mNativeVideoCache;
	private String mCachePath;
	private String mYUVFileName;
	private String mPCMFileName;
	private String mInfoFileName;
	
	public FVideoCache(String cachePath, String yuvName, String pcmName, String infoName){
		mCachePath = cachePath;
		mYUVFileName = mCachePath + "/" + yuvName;
		mPCMFileName = mCachePath + "/" + pcmName;
		mInfoFileName = mCachePath + "/" + infoName;
	}
	
	/**
	 * Closes any PCM channel left from an earlier video so pcmFileChannel reopens the newly
	 * written file; the times are nulled for the same reason.
	 */
	public void cacheVideoFile(final String videoFileName){
		if(mNativeVideoCache == 0){
			mNativeVideoCache = createNativeVideoCache();
		}
		mYUVImageTimes = null;
		if(mPCMFileChannel != null){
			try {
				mPCMFileChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mPCMFileChannel = null;
		}
		int retCode = nativeCache(videoFileName, mYUVFileName, mPCMFileName, mNativeVideoCache);
		android.util.Log.v(TAG, "nativeCache return: "+retCode);
		fetchVideoCache();
		deleteNativeVideoCache(mNativeVideoCache);
		mNativeVideoCache = 0;
	}
	
	/**
	 * Caches on a new thread behind a progress dialog. Cancelling the dialog at the end also
	 * invokes onCancelListener, so that listener runs on completion as well as on a user cancel.
	 */
	public void cacheVideoFile(Context context, String message, DialogInterface.OnCancelListener onCancelListener, final String videoFileName){
		final ProgressDialog dialog = ProgressDialog.show(context, "", message);
		dialog.setOnCancelListener(onCancelListener);
		new Thread(){
			public void run() {
				try {
					cacheVideoFile(videoFileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.cancel();
			};
		}.start();
	}
	
	public int[] timesArray(){
		if(mYUVImageTimes == null){
			fetchVideoCache();
		}
		return mYUVImageTimes;
	}
	
	public FileChannel yuvFileChannel(){
		if(mYUVFileChannel == null){
			fetchVideoCache();
		}
		return mYUVFileChannel;
	}
	
	/**
	 * Opens the channel lazily; on failure the error is printed and null is returned.
	 */
	public FileChannel pcmFileChannel(){
		if(mPCMFileChannel == null){
			try {
				mPCMFileChannel = new FileInputStream(mPCMFileName).getChannel();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mPCMFileChannel;
	}
	
	/**
	 * Returns -1 past the last frame. It does not load the times, so they must already be loaded.
	 */
	int timeOfImageByIndex(int index){
		if(index >= mYUVImageTimes.length){
			return -1;
		}
		return mYUVImageTimes[index];
	}
	
	/**
	 * Counts frame times strictly below time, e.g. times 0, 40 and 80 give 2 for time 50 and 1 for
	 * time 40. A time before the first frame gives 0, and the array must not be empty.
	 */
	int indexOfImageByTime(long time){
		int ret = 0;
		if(time >= mYUVImageTimes[0]){
			for(int t:mYUVImageTimes){
				if(time > t){
					ret++;
				}else{
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Uses the last frame time as the duration, or 0 when there are no frames.
	 */
	public int durationOfVideo(){
		int ret = 0;
		int count = mYUVImageTimes.length;
		if(count > 0){
			ret = mYUVImageTimes[count - 1];
		}
		return ret;
	}
	
	/**
	 * On an IO or JSON failure the error is printed and the times keep their previous value.
	 */
	private void fetchVideoCache(){
		try {
			if(mYUVFileChannel != null){
				mYUVFileChannel.close();
				mYUVFileChannel = null;
			}
			mYUVFileChannel = new FileInputStream(mYUVFileName).getChannel();
			JSONArray jsonArray = new JSONArray(FileUtilities.getFileContents(new File(mInfoFileName)));
			int count = jsonArray.length();
			mYUVImageTimes = new int[count];
			for (int index = 0; index < count; index++) {
				mYUVImageTimes[index] = jsonArray.getInt(index);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the times in the same JSON-array form that fetchVideoCache parses.
	 */
	private void setYUVImageTimes(int[] yuvImageTimes){
		mYUVImageTimes = yuvImageTimes;
		try {
			JSONArray jsonArray = new JSONArray();
			for(int t:mYUVImageTimes){
				jsonArray.put(t);
			}
			FileWriter fileWriter = new FileWriter(mInfoFileName);
			fileWriter.write(jsonArray.toString());
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the instance is collected, frees a native object that is still held and closes both
	 * channels.
	 */
	@Override
	protected void finalize() {
		try {
			if(mNativeVideoCache != 0){
				deleteNativeVideoCache(mNativeVideoCache);
				mNativeVideoCache = 0;
			}
			try {
				if(mYUVFileChannel != null){
					mYUVFileChannel.close();
				}
				if(mPCMFileChannel != null){
					mPCMFileChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally{
			try {
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
