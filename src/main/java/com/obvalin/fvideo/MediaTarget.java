/*
 * Wraps a native media writer that is held as an int handle. init creates the handle from a URL
 * and must run first, because every other call passes mNativeObject, which is 0 until then. open
 * and close bracket a session, and between them pushFrame and pushAudio stream bitmaps and raw
 * audio into it. finalize hands the handle back to native code when the object is collected.
 */
package com.obvalin.fvideo;

import android.graphics.Bitmap;
import android.util.Log;

public class MediaTarget {

	/**
	 * 0 before init and again after finalize.
	 */
	private int mNativeObject = 0;
	
    /* load library */
    static {
        // Runs at class load, so the native methods are bound before any instance exists.
        System.loadLibrary("fvideo");
    }
    
    /**
     * These totals appear only in log lines; they run for the object's whole life and close does
     * not reset them.
     */
    private long mNumberOfVideoFrames = 0;
    private long mNumberOfAudioSamples = 0;
    
    /* default values */
    private long mAudioSampleRate = 44100;
    private long mAudioChnnels = 2;
    private long mVideoFPS = 25;
    
    public void init(String url)
    {	
    	mNativeObject = initMediaTarget(url);
    }
    
    public int open()
    {
    	Log.v("fvideo", "TargetVideo: open before");
    	int ret = openMediaTarget(mNativeObject);
    	Log.v("fvideo", "TargetVideo: open after: return: " + ret);
    	return ret;
    }
    
    public void close()
    {
    	Log.v("fvideo", "TargetVideo: close before");
    	closeMediaTarget(mNativeObject);
    	Log.v("fvideo", "TargetVideo: close after");
    }
    
    public void pushFrame(Bitmap bmp)
    {
    	mNumberOfVideoFrames += 1;
    	Log.v("fvideo", "TargetVideo(" + mNumberOfVideoFrames + "): pushFrame before, width:"+bmp.getWidth() + ";height" + bmp.getHeight());
    	pushFrameToMediaTarget(mNativeObject, bmp);
    	Log.v("fvideo", "TargetVideo: pushFrame after");
    }
    
    public void pushAudio(byte buffer[], int nb_sample)
    {
    	// Adds the declared nb_sample, not buffer.length; for example, three pushes of 1024 log
    	// 3072.
    	mNumberOfAudioSamples += nb_sample;
    	Log.v("fvideo", "TargetVideo(" + mNumberOfAudioSamples + "): pushAudio before, nb_sample:"+nb_sample);
    	pushAudioToMediaTarget(mNativeObject, buffer, nb_sample);
    	Log.v("fvideo", "TargetVideo: pushAudio after");
    }
    
    public int videoWidth()
    {
    	return widthOfMediaTarget(mNativeObject);
    }
    
    public int videoHeight()
    {
    	return heightOfMediaTarget(mNativeObject);
    }
    
    public void setVideoWidth(int w)
    {
    	setWidthOfMediaTarget(mNativeObject, w);
    }
    
    public void setVideoHeight(int h)
    {
    	setHeightOfMediaTarget(mNativeObject, h);
    }
    
    @Override
    protected void finalize()
    {
    	Log.v("fvideo", "TargetVideo: finalize begin");
       	try
    	{
    		// The handle is zeroed after release so it cannot be reused; super.finalize runs in
    		// finally even if the native call throws, and its own errors are only printed.
    		finalizeMediaTarget(mNativeObject);
    		mNativeObject = 0;
    	} 
    	finally
    	{
    		try {
    			super.finalize();
    		}
    		catch(Throwable anything)
    		{
    			anything.printStackTrace();
    		} 
    	}
       	Log.v("fvideo", "TargetVideo: finalize after");
    }
    
    private native int initMediaTarget(String url);
    private native int openMediaTarget(int self);
    private native void pushFrameToMediaTarget(int self, Bitmap bmp);
    private native void pushAudioToMediaTarget(int self, byte buffer[], int nb_sample);
    private native void closeMediaTarget(int self);
    private native void finalizeMediaTarget(int self);
    
    private native void setWidthOfMediaTarget(int self, int v);
    private native void setHeightOfMediaTarget(int self, int v);
    private native int widthOfMediaTarget(int self);
    private native int heightOfMediaTarget(int self);

}
