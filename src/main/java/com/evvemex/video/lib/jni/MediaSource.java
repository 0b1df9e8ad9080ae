/*
 * Drives a native decoder handle for one source file. The call order is init, then open, then
 * repeated getFrame calls. open caches the size, audio settings and duration, and allocates one
 * Bitmap and one audio buffer. Each getFrame decodes into those same objects and records whether
 * the frame was audio or video. currentFrame and currentAudio return those shared objects, so
 * their contents change with the next getFrame. seek, reset and close pass straight through to
 * native code, and finalize releases the handle.
 */
package com.evvemex.video.lib.jni;

import android.graphics.Bitmap;
import android.util.Log;

public class MediaSource {
	
	/**
	 * Native handle from initMediaSource; 0 until init is called.
	 */
	private int mNativeObject;    /* 原文件信息 */
	
	private int mWidth;
	private int mHeight;
	private int mAudioChannels;
	private int mAudioBitrate;
	private int mAudioSampleRate;
	private int mCurrentNumberOfAudioSamples;
	private int mDuration;
	private boolean mIsAudio;
	private boolean mIsVideo;
	private Bitmap mBitmap;
	private byte[] mAudioBuff;
	private long mNumberOfVideoFrames;
	private long mNumberOfAudioSamples;
	
	//源文件
	public MediaSource() {
		mNativeObject = 0;
		mWidth  = 0;
		mHeight = 0;
		mAudioChannels = 0;
		mAudioBitrate = 0;
		mAudioSampleRate = 0;
		mCurrentNumberOfAudioSamples = 0;
		mDuration = 0;
		mIsAudio = false;
		mIsVideo = false;
		mNumberOfVideoFrames = 0;
		mNumberOfAudioSamples = 0;
	}
	
	static {
        System.loadLibrary("FaceVideoLib1");
    }
	
	/**
	 * 初始化音视频
	 * init
	 * @param path 视频路径
	 */
	public void init(String path) {
		Log.v("fvideo", "SourceVideo: init:" + path);
		mNativeObject = initMediaSource(path);
	}
	
	/**
	 * 打开音视频
	 */
	public int open() {
		Log.v("fvideo", "SourceVideo: open");
		int ret = openMediaSource(mNativeObject);
	    // Properties are read only on success; any other native code is returned unchanged and the
	    // fields keep their old values.
	    if (ret == 0) {
	    	mWidth  = widthOfMediaSource(mNativeObject);
	    	mHeight = heightOfMediaSource(mNativeObject);
	    	mAudioChannels = audioChannelsOfMediaSource(mNativeObject);
	    	mAudioBitrate = audioBitrateOfMediaSource(mNativeObject);
	    	mAudioSampleRate = audioSampleRateOfMediaSource(mNativeObject);
	    	mDuration = durationOfMediaSource(mNativeObject);
	    	try {
	    		// Allocated only when both sides are nonzero, so an audio-only source leaves
	    		// mBitmap null for getFrame. Example: 640x480 in ARGB_8888 takes 4 bytes per
	    		// pixel, which is 1,228,800 bytes.
	    		if (mWidth != 0 && mHeight != 0) {
	    			Log.v("fvideo", "createBitmap: before");
	    			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
	    			Log.v("fvideo", "createBitmap: after");
	    		}
	    		// A fixed 16384-byte buffer, allocated only when the source reports audio.
	    		if (mAudioSampleRate != 0 && mAudioChannels != 0) {
	    			int buffer_size = 16384;
	    			Log.v("fvideo", "new buffer_size: " + buffer_size + "; before");
	    			mAudioBuff = new byte[buffer_size];
	    			Log.v("fvideo", "new buffer_size: " + buffer_size + "; after");
	    		}
	    	} catch (Throwable t) {
	    		ret = -100;
	    		Log.v("fvideo", "exception: " + t.toString());
	    	}
	    }
		Log.v("fvideo", "SourceVideo: open return("+ret+"): mAudioSampleRate: "+mAudioSampleRate+";mDuration:"+mDuration);
	    return ret;
	}
	
	/**
	 * 获取音视频帧
	 */
	public int getFrame() {
		Log.v("fvideo", "SourceVideo: getFrame(V:"+mNumberOfVideoFrames+";A:"+mNumberOfAudioSamples+") begin");
		Integer nb_sample = new Integer(0);
		// The native call fills mBitmap or mAudioBuff and reports the sample count through
		// nb_sample.
		int ret = getFrameFromeMediaSource(mNativeObject, mBitmap, mAudioBuff, nb_sample);
		if (ret == 0) {
			mCurrentNumberOfAudioSamples = nb_sample;
			// A nonzero sample count marks an audio frame and zero marks a video frame. Example:
			// 1024 samples sets isAudio and adds 1024 to the running total.
			if (mCurrentNumberOfAudioSamples != 0) {
				mIsAudio = true;
				mIsVideo = false;
				mNumberOfAudioSamples += mCurrentNumberOfAudioSamples;
			} else {
				mIsAudio = false;
				mIsVideo = true;
				++mNumberOfVideoFrames;
			}
		}
		Log.v("fvideo", "SourceVideo: getFrame after");
		return ret;
	}
	
	/**
	 * 当前视频帧
	 */
	public Bitmap currentFrame() {
		return mBitmap;
	}
	
	/**
	 * 音频数据
	 */
	public byte[] currentAudio() {
		return mAudioBuff;
	}
	
	/**
	 * 是否为音频帧
	 */
	public boolean isAudio() {
		return mIsAudio;
	}
	/**
	 * 是否为视频帧
	 */
	public boolean isVideo() {
		return mIsVideo;
	}
	/**
	 * 寻轨
	 */
	public void seek(int dts) {
		seekMediaSource(mNativeObject, dts);
	}
	/**
	 * 获取当前音频帧时间
	 */
	public int timeOfAudio() {
		return timeOfAudioMediaSource(mNativeObject);
	}
	/**
	 * 获取当前解码视频帧时间
	 */
	public int timeOfVideo() {
		return timeOfVideoMediaSource(mNativeObject);
	}
	
	/**
	 * 关闭音视频
	 */
	public void close() {
		Log.v("fvideo", "SourceVideo: close before");
		closeMediaSource(mNativeObject);
		// Only the audio buffer reference is dropped; mBitmap and the handle stay until finalize.
		if (mAudioBuff != null) {
			mAudioBuff = null;
		}
		Log.v("fvideo", "SourceVideo: close after");
	}
	
	/**
	 * 重新开始
	 */
	public void reset() {
		Log.v("fvideo", "SourceVideo: reset source file");
		resetMediaSource(mNativeObject);
	}
	
	/**
	 * 获取视频宽
	 */
	public int videoWidth() {
		return mWidth;
	}

	/**
	 * 获取视频高
	 */
	public int videoHeight() {
		return mHeight;
	}
	
	/**
	 * 获取视频时长
	 */
	public int duration() {
		return mDuration;
	}
	
	/**
	 * 获取音频采样率
	 */
	public int audioSampleRate() {
		return mAudioSampleRate;
	}
	/**
	 * 获取音频声道数
	 */
	public int audioChannels() {
		return mAudioChannels;
	}
	/**
	 * 获取音频码率
	 */
	public int audioBitrate() {
		return mAudioBitrate;
	}
	/**
	 * 获取当前音频帧采样点数量
	 */
	public int audioCurrentNumberOfSamples() {
		return mCurrentNumberOfAudioSamples;
	}
	
	/**
	 * Passes the handle to finalizeMediaSource and zeroes it. A Throwable from super.finalize is
	 * printed, not rethrown.
	 */
	@Override
	protected void finalize() {
		Log.v("fvideo", "SourceVideo: finalize before");
		try {
			finalizeMediaSource(mNativeObject);
			mNativeObject = 0;
		} finally {
			try {
				super.finalize();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		Log.v("fvideo", "SourceVideo: finalize after");
	}
	
	private native int initMediaSource(String path);
	private native int openMediaSource(int l);
	private native int getFrameFromeMediaSource(int l, Bitmap bitmap, byte[] audioBuff, Integer nb_sample);
	private native void seekMediaSource(int l, int dts);
	private native int timeOfVideoMediaSource(int l);
	private native int timeOfAudioMediaSource(int l);
	private native void closeMediaSource(int obj);
	private native void resetMediaSource(int obj);
	private native int widthOfMediaSource(int obj);
	private native int heightOfMediaSource(int obj);
	private native int audioChannelsOfMediaSource(int obj);
	private native int audioBitrateOfMediaSource(int obj);
	private native int audioSampleRateOfMediaSource(int obj);
	private native int durationOfMediaSource(int obj);
	private native void finalizeMediaSource(int obj);

}
