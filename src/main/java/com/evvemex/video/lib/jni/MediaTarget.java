/*
 * Drives a native encoder handle for one output file. The call order is init with a path, then
 * open, then pushFrame and pushAudio to feed bitmaps and sample buffers, then close; finalize
 * releases the handle. Frame and sample counters are kept on the Java side and appear only in log
 * lines. Width and height are read from and written to native code on every call, not cached.
 */
package com.evvemex.video.lib.jni;

import android.graphics.Bitmap;
import android.util.Log;

public class MediaTarget {
	/**
	 * Native handle from initMediaTarget; 0 until init is called.
	 */
	private int mNativeObject;	/* 目标文件信息 */

	private long mNumberOfVideoFrames;
	private long mNumberOfAudioSamples;
	private long mAudioSampleRate;
	private long mAudioChnnels;
	private long mVideoFPS;
	
	public MediaTarget() {
		mNativeObject = 0;
		mNumberOfVideoFrames = 0;
		mNumberOfAudioSamples = 0;
		mAudioSampleRate = 44100;
		mAudioChnnels = 2;
		mVideoFPS = 25;
	}
	
	static {
        System.loadLibrary("FaceVideoLib1");
    }
	
	/**
	 * 初始化写入文件
	 * init
	 * @param path 要写入视频路径
	 */
	public void init(String path) {
		mNativeObject = initMediaTarget(path);
	}
	
	/**
	 * 打开编码库
	 */
	public int open() {
		Log.v("fvideo", "TargetVideo: open before");
		int ret = openMediaTarget(mNativeObject);
		Log.v("fvideo", "TargetVideo: open after: return: "+ret);
		return ret;
	}
	
	public void close() {
		Log.v("fvideo", "TargetVideo: close before");
		closeMediaTarget(mNativeObject);
		Log.v("fvideo", "TargetVideo: close after");
	}
	
	public void pushFrame(Bitmap bitmap) {
		// The count rises before the native push, so it counts calls. A null bitmap throws
		// NullPointerException in the log line before native code runs.
		++mNumberOfVideoFrames;
		Log.v("fvideo", "TargetVideo("+mNumberOfVideoFrames+"): pushFrame before, width:"+bitmap.getWidth()+";height"+bitmap.getHeight());
		pushFrameToMediaTarget(mNativeObject, bitmap);
		Log.v("fvideo", "TargetVideo: pushFrame after");
	}
	
	public void pushAudio(byte[] audioBuff, int nb_sample) {
		// Running total of pushed samples. Example: three pushes of 1024 give 3072.
		mNumberOfAudioSamples += nb_sample;
		Log.v("fvideo", "TargetVideo("+mNumberOfAudioSamples+"): pushAudio before, nb_sample:"+nb_sample);
		pushAudioToMediaTarget(mNativeObject, audioBuff, nb_sample);
		Log.v("fvideo", "TargetVideo: pushAudio after");
	}
	
	/**
	 * Queried from native code on each call; the value is never stored in this object.
	 */
	public int videoWidth() {
		return widthOfMediaTarget(mNativeObject);
	}
	
	public int videoHeight() {
		return heightOfMediaTarget(mNativeObject);
	}
	
	public void setVideoWidth(int width) {
		setWidthOfMediaTarget(mNativeObject, width);
	}
	
	public void setVideoHeight(int height) {
		setHeightOfMediaTarget(mNativeObject, height);
	}
	
	@Override
	protected void finalize() {
		Log.v("fvideo", "TargetVideo: finalize begin");
		try {
			// Zeroing after release means the handle is not passed to native code again from this
			// object.
			finalizeMediaTarget(mNativeObject);
			mNativeObject = 0;
		} finally {
			try {
				super.finalize();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		Log.v("fvideo", "TargetVideo: finalize after");
	}
	
	private native int initMediaTarget(String path);
    private native int openMediaTarget(int l);
    private native void closeMediaTarget(int l);
    private native void pushFrameToMediaTarget(int l, Bitmap bitmap);
    private native void pushAudioToMediaTarget(int l, byte[] audioBuff, int nb_samples);
    private native int widthOfMediaTarget(int obj);
    private native int heightOfMediaTarget(int obj);
    private native void setWidthOfMediaTarget(int obj, int width);
    private native void setHeightOfMediaTarget(int obj, int height);
    private native void finalizeMediaTarget(int obj);
}
