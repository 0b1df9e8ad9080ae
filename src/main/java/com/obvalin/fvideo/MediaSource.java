/*
 * Wraps a native decoder handle held as an int. The call order is init, then open, then getFrame
 * repeatedly until it returns non-zero, then close. open caches the stream properties and
 * allocates the bitmap and audio buffer that each getFrame call hands to the native reader. After
 * a successful getFrame, isAudio or isVideo says which buffer holds the new frame, and
 * audioCurrentNumberOfSamples gives its sample count.
 */
package com.obvalin.fvideo;

import android.graphics.Bitmap;

public class MediaSource {
	private int mNativeObject = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mAudioChannels = 0;
	private int mAudioBitrate = 0;
	private int mAudioSampleRate = 0;
	private int mCurrentNumberOfAudioSamples = 0;
	private int mDuration = 0;
	private byte[] mAudioBuff;
	private Bitmap mBitmap;
	private boolean mIsAudio = false;
	private boolean mIsVideo = false;
	private long mNumberOfVideoFrames = 0;
	private long mNumberOfAudioSamples = 0;
	
	static {
		System.loadLibrary("fvideo");
	}
	
	public void init(String url){
		android.util.Log.v("fvideo", "SourceVideo: init" + ":" + url);
		mNativeObject = initMediaSource(url);
	}
	
	/**
	 * Returns the native result. A 0 result becomes -100 if allocating throws, including errors
	 * such as OutOfMemoryError, since Throwable is caught. The bitmap is made only for non-zero
	 * dimensions and the 16 KiB buffer only for a non-zero rate and channel count, so either can
	 * stay null.
	 */
	public int open(){
		android.util.Log.v("fvideo", "SourceVideo: open");
		int retCode = openMediaSource(mNativeObject);
		if(retCode == 0){
			mWidth = widthOfMediaSource(mNativeObject);
			mHeight = heightOfMediaSource(mNativeObject);
			mAudioChannels = audioChannelsOfMediaSource(mNativeObject);
			mAudioBitrate = audioBitrateOfMediaSource(mNativeObject);
			mAudioSampleRate = audioSampleRateOfMediaSource(mNativeObject);
			mDuration = durationOfMediaSource(mNativeObject);
			try {
				if(mWidth != 0 && mHeight != 0){
					android.util.Log.v("fvideo", "createBitmap: before");
					mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
					android.util.Log.v("fvideo", "createBitmap: after");
				}
				if(mAudioSampleRate != 0 && mAudioChannels != 0){
					int buffer_size = 1024*16;
					android.util.Log.v("fvideo", "new buffer_size: " + buffer_size+"; before");
					mAudioBuff = new byte[buffer_size];
					android.util.Log.v("fvideo", "new buffer_size: " + buffer_size+"; after");
				}
			} catch (Throwable e) {
				retCode = -100;
				android.util.Log.v("fvideo", "exception: " + e.toString());
			}
		}
		android.util.Log.v("fvideo", "SourceVideo: open return("+retCode+"): mAudioSampleRate: "+mAudioSampleRate+";mDuration:"+mDuration);
		return retCode;
	}
	
	/**
	 * The sample count is read from the Integer after the native call: non-zero marks an audio
	 * frame and zero marks a video frame. On a non-zero return the flags keep their previous
	 * values. The running totals only feed the log and are not cleared by reset.
	 */
	public int getFrame(){
		android.util.Log.v("fvideo", "SourceVideo: getFrame(V:"+mNumberOfVideoFrames+";A:"+mNumberOfAudioSamples+") begin");
		Integer numberOfAudioSamples = new Integer(0);
		int retCode = getFrameFromeMediaSource(mNativeObject, mBitmap, mAudioBuff, numberOfAudioSamples);
		if(retCode == 0){
			mCurrentNumberOfAudioSamples = numberOfAudioSamples;
			if(mCurrentNumberOfAudioSamples != 0){
				mIsAudio = true;
				mIsVideo = false;
				mNumberOfAudioSamples += mCurrentNumberOfAudioSamples;
			}else{
				mIsAudio = false;
				mIsVideo = true;
				mNumberOfVideoFrames++;
			}
		}
		android.util.Log.v("fvideo", "SourceVideo: getFrame after");
		return retCode;
	}
	
	public Bitmap currentFrame(){
		return mBitmap;
	}
	
	public byte[] currentAudio(){
		return mAudioBuff;
	}
	
	public boolean isAudio(){
		return mIsAudio;
	}
	
	public boolean isVideo(){
		return mIsVideo;
	}
	
	public void seek(int time){
		seekMediaSource(mNativeObject, time);
	}
	
	/**
	 * Current audio position from the native side; AudioConverter compares it with its end time.
	 */
	public int timeOfAudio(){
		return timeOfAudioMediaSource(mNativeObject);
	}
	
	public int timeOfVideo(){
		return timeOfVideoMediaSource(mNativeObject);
	}
	
	/**
	 * Drops the audio buffer, so currentAudio returns null afterwards. The bitmap is kept, and the
	 * native object is freed only in finalize.
	 */
	public void close(){
		android.util.Log.v("fvideo", "SourceVideo: close before");
		closeMediaSource(mNativeObject);
		if(mAudioBuff != null){
			mAudioBuff = null;
		}
		android.util.Log.v("fvideo", "SourceVideo: close after");
	}
	
	public void reset(){
		android.util.Log.v("fvideo", "SourceVideo: reset source file");
		resetMediaSource(mNativeObject);
	}
	
	public int videoWidth(){
		return mWidth;
	}
	
	public int videoHeight(){
		return mHeight;
	}
	
	public int duration(){
		return mDuration;
	}
	
	public int audioSampleRate(){
		return mAudioSampleRate;
	}
	
	public int audioChannels(){
		return mAudioChannels;
	}
	
	public int audioBitrate(){
		return mAudioBitrate;
	}
	
	public int audioCurrentNumberOfSamples(){
		return mCurrentNumberOfAudioSamples;
	}

	/**
	 * Frees the native object on collection, whether or not close was called.
	 */
	@Override
	protected void finalize() {
		android.util.Log.v("fvideo", "SourceVideo: finalize before");
		try {
			finalizeMediaSource(mNativeObject);
			mNativeObject = 0;
		} finally{
			try {
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		android.util.Log.v("fvideo", "SourceVideo: finalize after");
	}

	private native int initMediaSource(String url);
	private native int openMediaSource(int nativeSourceVideo);
	private native int widthOfMediaSource(int nativeSourceVideo);
	private native int heightOfMediaSource(int nativeSourceVideo);
	private native int audioChannelsOfMediaSource(int nativeSourceVideo);
	private native int audioBitrateOfMediaSource(int nativeSourceVideo);
	private native int audioSampleRateOfMediaSource(int nativeSourceVideo);
	private native int durationOfMediaSource(int nativeSourceVideo);
	private native int getFrameFromeMediaSource(int nativeSourceVideo, Bitmap bitmap, byte[] buffer, Integer numberOfSamples);
	private native void seekMediaSource(int nativeSourceVideo, int time);
	private native void closeMediaSource(int nativeSourceVideo);
	private native void resetMediaSource(int nativeSourceVideo);
	private native int timeOfVideoMediaSource(int nativeSourceVideo);
	private native int timeOfAudioMediaSource(int nativeSourceVideo);
	private native void finalizeMediaSource(int nativeSourceVideo);
}
