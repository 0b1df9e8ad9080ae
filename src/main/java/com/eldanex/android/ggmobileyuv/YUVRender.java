/*
 * Loads the yuvrender native library and forwards each render() call to native StartRender.
 */
package com.eldanex.android.ggmobileyuv;

public class YUVRender{
     static {
         System.loadLibrary("yuvrender");
     }

	public void render() {
		StartRender();
	}

	private native void StartRender();

}
