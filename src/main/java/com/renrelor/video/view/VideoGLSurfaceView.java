/*
 * Hosts an OpenGL ES 2.0 view that drives a native picture-movie player through VideoConvert,
 * using its own EGL config chooser, context factory and window-surface factory, which store the
 * EGL objects they create in fields of the view. When the GL surface is created, the renderer
 * passes the background and picture path lists to VideoUtils, picks a scene from videoMode and
 * notifies the data-load listener. Size changes are forwarded to the player. Each frame plays the
 * scene only while the view is resumed and playState is 1.
 */
package com.renrelor.video.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.renrelor.video.jniinterface.VideoConvert;
import com.renrelor.video.utils.VideoUtils;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLSurfaceView extends GLSurfaceView {
	
	EGLConfig eglConfig;
	EGLSurface eglSurface;
	EGLContext eglContext;
	GLSurfaceRenderer renderer;
	Context context;
	
	/**
	 * Written on the UI thread by onPause and onResume and read on the GL render thread in
	 * onDrawFrame, so volatile makes each change visible to the render thread.
	 */
	private volatile boolean playing;
	/**
	 * onDrawFrame plays the scene only when this is 1; it starts at 0 and surfaceCreated sets it
	 * back to 0.
	 */
	private int playState;
	private int videoMode;
	
	//图片路径
	private ArrayList<String> secondaryPaths = null;
	//背景图片路径
	private ArrayList<String> primaryPaths = null;
	
	public VideoGLSurfaceView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		this.context = context;
		initialize();
		playState = 0;
		videoMode = 0;
	}
	
	private void initialize() {
		//Select an OpenGL ES 2.0 client
		this.setEGLContextClientVersion(2);
		this.setEGLConfigChooser(new ConfigChooser());
		this.setEGLContextFactory(new ContextFactory());
		this.setEGLWindowSurfaceFactory(new SurfaceFactory());
		// Checks for a GL error after every GL call and logs each call.
		setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
		
		renderer = new GLSurfaceRenderer();
		// GLSurfaceView requires the chooser and factory setters above to run before setRenderer,
		// which starts the render thread.
		setRenderer(renderer);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		videoMode = 0;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reset before the superclass starts the GL surface, so a new surface does not play frames
		// until the state is set to 1 again.
		playState = 0;
		super.surfaceCreated(holder);
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		this.playing = false;

	}
	
	@Override
	public void onResume(){
		super.onResume();
		this.playing = true;
	}
	
	
	private void prepareVideoData(boolean bStart3DScene)
	{
		// If either list is null or empty, nothing is added to VideoUtils, no scene is chosen and
		// the listener is not called.
		if(primaryPaths == null || primaryPaths.size() == 0 || secondaryPaths == null || secondaryPaths.size() == 0)
		{
			return;
		}
		//add videoData here
		//环境贴图在前， 前景图在后
		VideoUtils.addEnvPictures(primaryPaths);
		VideoUtils.addPictures(secondaryPaths);
		
		//选择场景
		VideoUtils.chooseScene(videoMode);
		

		// The listener is called only when a 3D scene start is requested and a listener is set.
		if(bStart3DScene && (dataLoadListener != null))
		{
			dataLoadListener.onDataLoaded();
		}
	}
	
	
	/**
	 * Tries up to three attribute lists in turn, each RGB565 with a 16-bit depth buffer and ES2
	 * rendering: first 2-sample multisampling, then NVIDIA coverage sampling, then no
	 * multisampling.
	 */
	class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] configSpec = new int[] {
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_ALPHA_SIZE, 0,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_STENCIL_SIZE, 0,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
					EGL10.EGL_SAMPLE_BUFFERS, 1,
					EGL10.EGL_SAMPLES, 2,
					0x3040/*EGL_RENDERABLE_TYPE*/, 4/*EGL_OPENGL_ES2_BIT*/,
					EGL10.EGL_NONE
			};
	        EGLConfig[] configs = new EGLConfig[1];
	        int[] num_config = new int[1];
	        boolean result;
	        // Asks for at most one matching config; num_config[0] receives how many configs
	        // matched.
	        result = egl.eglChooseConfig(display, configSpec, configs, 1, num_config);
	        
	        if(!result) {
	        	throw new IllegalArgumentException("eglChooseConfig failed!");
	        }
	        
				eglConfig = configs[0];
			if(num_config[0] <= 0) {
				//Try NVIDIA coverage multisampling instead.
				configSpec = new int[] {
						EGL10.EGL_RED_SIZE, 5,
						EGL10.EGL_GREEN_SIZE, 6,
						EGL10.EGL_BLUE_SIZE, 5,
						EGL10.EGL_ALPHA_SIZE, 0,
						EGL10.EGL_DEPTH_SIZE, 16,
						EGL10.EGL_STENCIL_SIZE, 0,
						EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
						0x30E0/*EGL_COVERAGE_BUFFERS_NV*/, 1,
						0x30E1/*EGL_COVERAGE_SAMPLES_NV*/, 2,
						0x3040/*EGL_RENDERABLE_TYPE*/, 4/*EGL_OPENGL_ES2_BIT*/,
						EGL10.EGL_NONE
				};
				result = egl.eglChooseConfig(display, configSpec, configs, 1, num_config);
				if(!result) {
					throw new IllegalArgumentException("2nd eglChooseConfig failed");
				}
				if(num_config[0] <= 0) {
					configSpec = new int[] {
							EGL10.EGL_RED_SIZE, 5,
							EGL10.EGL_GREEN_SIZE, 6,
							EGL10.EGL_BLUE_SIZE, 5,
							EGL10.EGL_ALPHA_SIZE, 0,
							EGL10.EGL_DEPTH_SIZE, 16,
							EGL10.EGL_STENCIL_SIZE, 0,
							EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
							0x3040/*EGL_RENDERABLE_TYPE*/, 4/*EGL_OPENGL_ES2_BIT*/,
							EGL10.EGL_NONE
					};
					
					result = egl.eglChooseConfig(display, configSpec, configs, 1, num_config);
					if(!result) {
						throw new IllegalArgumentException("3rd eglChooseConfig failed");
					}
					
					if(num_config[0] <= 0) {
						// All three lists failed, so no surface can be made; the exception ends
						// context setup.
						throw new IllegalArgumentException("No configs match configSpec");
					}
				}
			}
			
			// Returns the match from whichever attempt succeeded first.
			return configs[0];
		}
	}
	
	private class ContextFactory implements GLSurfaceView.EGLContextFactory {

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig config) {
			// Requests a version 2 client context, matching setEGLContextClientVersion(2).
			int[] attrib_list = {0x3098/*EGL_CONTEXT_CLIENT_VERSION*/, 2, EGL10.EGL_NONE};
			// Created without sharing any other context.
			eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			return eglContext;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}
	
	class SurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

		@Override
		public javax.microedition.khronos.egl.EGLSurface createWindowSurface(
				javax.microedition.khronos.egl.EGL10 egl,
				javax.microedition.khronos.egl.EGLDisplay display,
				javax.microedition.khronos.egl.EGLConfig config, Object nativeWindow) {
			eglSurface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
			return eglSurface;
		}

		@Override
		public void destroySurface(javax.microedition.khronos.egl.EGL10 egl,
				javax.microedition.khronos.egl.EGLDisplay display,
				javax.microedition.khronos.egl.EGLSurface surface) {
			egl.eglDestroySurface(display, eglSurface);
			eglSurface = null;
		}
		
	}
	
	class GLSurfaceRenderer implements GLSurfaceView.Renderer{


		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// A zero width or height is ignored, so the player keeps its previous size.
			if(width > 0 && height > 0){
				
				int minSideLength = Math.min(width, height);

				VideoConvert.getInstance(context).pictureMovieChangeSize(width, height);
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Runs on the render thread; when the view is paused or playState is not 1, the player
			// draws nothing for this frame.
			if(playing && playState == 1)
			{
				VideoConvert.getInstance(context).pictureMoviePlayScene();
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Called on the render thread each time a GL surface is created, so the paths are
			// added to VideoUtils again and the listener fires on that thread.
			prepareVideoData(true);
		}
		
	}
	
	private GLViewDataLoadListener dataLoadListener;
	
	/**
	 * onDataLoaded runs on the GL render thread, so an implementation that updates views must hand
	 * the work to the UI thread.
	 */
	public interface GLViewDataLoadListener
	{
		/**数据加载完成**/
		public void onDataLoaded();
		
	}
}
