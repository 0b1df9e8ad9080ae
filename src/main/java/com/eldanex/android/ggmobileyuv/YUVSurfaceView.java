/*
 * A SurfaceView that drives a background GL thread. The surface callbacks set a volatile ready
 * flag, then start or stop that thread. The thread waits for the flag, sets up EGL (trying ES 2,
 * then ES 1), calls the renderer about every 10 ms while it is not stopped and the surface is
 * ready, and finally destroys EGL on that same thread. startRenderThread and stopRenderThread
 * share renderRunnable and renderThread, and a non-null renderRunnable marks a thread as running.
 */
package com.eldanex.android.ggmobileyuv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.lanrabex.social.library.Utils.LogUtil;

public class YUVSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Each runnable owns its own EGL helper. stopRequested is volatile so that a stop set on
	 * another thread is seen by both wait loops.
	 */
	private class GLRunnable implements Runnable {

		private StreamingPlayerEGLHelper eglHelper;
		private YUVRender renderer;
		private volatile boolean stopRequested = false;

		public GLRunnable(YUVRender r) {
			renderer = r;
		}

		@Override
		public void run() {
            eglHelper = new StreamingPlayerEGLHelper();
            log("run start, wait creating surface");
            // Checks the flag about every millisecond (sleep of 1 ms plus 10 ns). A stop requested
            // during this wait exits before any EGL state is created.
            while( !isSurfaceReady() ) {
                if (stopRequested) {
                    log("exit for surfaceunavailable");
                    return;
                }
                try {
					Thread.sleep(1,10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            log("init gl surface");
            if( isSurfaceReady() ){
            	SurfaceHolder holder = getHolder();
            	// A failed initEgl has already destroyed its partial state, so the ES 1 attempt
            	// starts from a clean helper.
            	if( eglHelper.initEgl(holder, 2) ) {
                	log("EGL initialized for GL ES version 2");
                }else if(eglHelper.initEgl(holder, 1)){
                	log("EGL initialized for GL ES version 1.x");
                }else {
                	log("Error initializing EGL. GL thread terminating...");
                	eglHelper = null;
                	return;
                }
            }
            else
            	log("EGL initialized for GL ES : surfaceHolder error !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            log("start rendering");
			// The loop ends as soon as either a stop is requested or the surface is lost.
			while( !stopRequested && isSurfaceReady()) {
                if (renderer != null) {
					renderer.render();
				}else{
					// Without a renderer, the thread stops itself. stopRenderThread skips the join
					// because it is running on this thread, and continue re-tests stopRequested,
					// which is now true.
					stopRenderThread();
					continue;
				}
                try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }

            log("GL thread begin exiting...");
            if (renderer != null ) {
            	log("GL stop render");
			}
            // EGL is destroyed on the same thread that made its context current.
            if ( eglHelper != null ) {
            	log("GL thread begin destroy EGL...");
            	eglHelper.destroyEgl();
            	eglHelper = null;
            	log("GL thread EGL destroyed.");
			}
            log("GL thread finsih exit.");
		}

		/**
		 * Always returns true.
		 */
		public boolean requestStop() {
			stopRequested = true;
			return true;
		}
	}


	public YUVSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

	    // Places this surface above other SurfaceViews in the window.
	    setZOrderMediaOverlay(true);
		getHolder().addCallback(this);
	}

	/**
	 * A second call does nothing until stopRenderThread has cleared renderRunnable.
	 */
	public void startRenderThread() {
		if (renderRunnable == null) {
			renderRunnable = new GLRunnable(renderer);
			renderThread = new Thread(renderRunnable, "GL_Thread");
			renderThread.start();
		}
	}

	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	/**
	 * surfaceReady is set before restoreResources, so a newly started thread skips its wait loop.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		log("surface Created ");
		surfaceReady = true;
		restoreResources();
	}

	/**
	 * Clearing the flag first lets the render loop exit. stopRenderThread then joins, so EGL is
	 * gone before this callback returns.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		log("surface destory");
		surfaceReady = false;
		releaseResources();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		log("surface Changed w = " + width + ", h = " + height);
	}

	/**
	 * The render thread is started only when a renderer is set.
	 */
	public void restoreResources() {
		log("restoreVideoResource");
		if (renderer != null) {
		}
		if (renderer != null) {
			startRenderThread();
		}
	}

	public void releaseResources() {
		stopRenderThread();
	}

	public void stopRenderThread() {
		if (renderRunnable != null) {
			// Sets the stop flag, then waits for the old thread to finish unless called from it.
			if (renderRunnable.requestStop()) {
				log("GLThread exit OK.");
			}
			// Clearing renderRunnable lets a later startRenderThread create a new thread.
			renderRunnable = null;
			if (renderThread != null && renderThread != Thread.currentThread()) {
				try {
					renderThread.join();
				} catch (InterruptedException e) {
					// Restores the interrupt status that join consumed.
					Thread.currentThread().interrupt();
				}
			}
			renderThread = null;
		}
	}

	private YUVRender renderer = null;
	private GLRunnable renderRunnable;
	private Thread renderThread;
	/**
	 * Written on the UI thread and read on the GL thread, hence volatile.
	 */
	private volatile boolean surfaceReady = false;

	/**
	 * Every message is tagged with a "player-" prefix.
	 */
	private void log(String s) {
		LogUtil.logDebug("StreamVideoSurfaceView", "player-" + s);
	}


}
