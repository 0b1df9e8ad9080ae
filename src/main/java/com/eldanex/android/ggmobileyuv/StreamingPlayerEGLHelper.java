/*
 * Sets up EGL for OpenGL ES 1 or 2 on a SurfaceHolder's window and tears it down again. initEgl
 * goes through fixed steps: get the display, initialize it, choose a config, create a context,
 * create a window surface, then make the context current. A failure at any step calls destroyEgl
 * and returns false, so no partial state is left behind. The five private fields are shared by
 * both methods, and destroyEgl sets all of them to null, so initEgl can be retried on the same
 * object. The context becomes current only on the thread that calls initEgl.
 */
package com.eldanex.android.ggmobileyuv;

import android.opengl.EGL14;
import android.util.Log;
import android.view.SurfaceHolder;

import cn.lanrabex.social.library.Utils.LogUtil;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class StreamingPlayerEGLHelper {

    /**
     * Any version other than 1 or 2 throws before any EGL state is touched. The method returns
     * true only when the context is current on this thread with the new surface bound.
     */
    public boolean initEgl(SurfaceHolder surfaceHolder, int version) {
        if (version == 1 || version == 2) {
        	egl = (EGL10)EGLContext.getEGL();
        }else{
            throw new IllegalArgumentException("GL ES version has to be one of 1 and 2");
        }

        if (egl == null) {
        	Log.e("EGLHelper >>>","Cannot believe it! EGL not usable");
        	return false;
       }

        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if ( (display == null) || (EGL10.EGL_NO_DISPLAY == display) ) {
        	Log.e("EGLHelper >>>","Error fetching default display");
        	destroyEgl();
        	return false;
        }

        // eglInitialize writes the major version into slot 0 and the minor version into slot 1.
        int[] eglVersion = new int[2];
        if ( !egl.eglInitialize(display, eglVersion) ) {
        	Log.e("EGLHelper >>>","Error initializing EGL");
        	destroyEgl();
        	return false;
        }
        LogUtil.logInfo("EGLHelper >>>", "EGL version: " + eglVersion[0] + "." + eglVersion[1]);

        // Version 1 asks for a window-capable config with at least 8 bits per colour channel and a
        // 16-bit depth buffer. Version 2 asks for at least 4 bits per channel and ES 2
        // renderability.
        int[] configAttribs;
        if (version == 1) {
        	configAttribs = new int[]{
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_RED_SIZE,8,
					EGL10.EGL_GREEN_SIZE,8,
					EGL10.EGL_BLUE_SIZE,8,
					EGL10.EGL_DEPTH_SIZE,16,
					EGL10.EGL_NONE
					};
    	} else {
    		configAttribs = new int[] {
    				EGL10.EGL_RED_SIZE,4,
    				EGL10.EGL_GREEN_SIZE,4,
    				EGL10.EGL_BLUE_SIZE,4,
    				EGL14.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,
    				EGL10.EGL_NONE
    				};
    	}

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested, so a count other than 1 (no match) is treated as failure.
        if (!egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs) || (1 != numConfigs[0])) {
        	Log.e("EGLHelper >>>","Choosing EGLConfig failed, error code = " + egl.eglGetError());
        	destroyEgl();
        	return false;
        }
        config = configs[0];

        // A null attribute list keeps the default client version for ES 1. For version 2,
        // EGL_CONTEXT_CLIENT_VERSION is set to 2.
        int[] contextAttribs;
    	if (1 == version ) {
    		contextAttribs = null;
    	} else {
    		contextAttribs = new int[]{
    				EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE};
    	}

    	context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);
        if ( (context == null) || (EGL10.EGL_NO_CONTEXT == context) ) {
        	Log.e("EGLHelper >>>","Error creating context");
        	destroyEgl();
        	return false;
        }

        // An exception from window-surface creation is handled like a failed return: state is
        // destroyed and false is returned.
        try{
        	surface = egl.eglCreateWindowSurface(display, config, surfaceHolder,null);
            if ((surface == null) || (EGL10.EGL_NO_SURFACE == surface) ) {
            	Log.e("EGLHelper >>>","Error creating window surface");
            	destroyEgl();
            	return false;
            }
        }catch (Exception e) {
        	destroyEgl();
        	e.printStackTrace();
			return false;
		}

        // The same surface is bound for both drawing and reading.
        if ( !egl.eglMakeCurrent(display, surface, surface, context) ) {
        	Log.e("EGLHelper >>>","Error binding context to surface");
        	destroyEgl();
        	return false;
        }

        return true;
    }

    /**
     * Unbinds first and then destroys the surface and context before terminating the display. A
     * second call returns at once because egl is already null.
     */
    public void destroyEgl() {
    	if (egl == null)
    		return;

    	if ( (display != null) && (EGL10.EGL_NO_DISPLAY != display) ) {
    		// Releasing the current binding first ensures the surface and context are not current
    		// when they are destroyed.
    		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    		if ( (surface != null) && (EGL10.EGL_NO_SURFACE != surface)) {
    			egl.eglDestroySurface(display, surface);
    		}
    		if ( (context != null) && (EGL10.EGL_NO_CONTEXT != context)) {
    		     egl.eglDestroyContext(display, context);
    		}
    		egl.eglTerminate(display);
    	}

    	display = null;
        surface = null;
        context = null;
        config = null;
    	egl = null;
    }

	/**
	 * These fields are filled in order by initEgl and cleared together by destroyEgl.
	 */
	private EGLDisplay display;
    private EGLSurface surface;
    private EGLContext context;
    private EGL10 egl;
    private EGLConfig config;
}
