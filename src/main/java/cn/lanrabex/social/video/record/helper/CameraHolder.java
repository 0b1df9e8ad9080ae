/*
 * Singleton that shares one open Camera across callers and keeps a reference count of them. On
 * first use it starts a background handler thread and scans every camera once, recording the first
 * back-facing id and the first front-facing id. The open methods increment openCount and cancel
 * any pending release. release decrements the count; when it reaches zero, it stops the preview
 * and calls releaseDelayed. releaseDelayed frees the camera at once unless releaseTime is still in
 * the future; in that case it posts a message whose handler checks the count again first.
 */
package cn.lanrabex.social.video.record.helper;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * The class to hold a {@link Camera} instance. It would release the camera if
 * it is not being used for a certain time.
 */
public class CameraHolder {

	private static CameraHolder instance;
	private int numberOfCameras;
	private Camera.CameraInfo[] cameraInfos;
	private Camera camera;
	private Camera.Parameters parameters;
	/**
	 * Number of open calls not yet matched by release; the camera is only torn down when this
	 * count returns to zero.
	 */
	private int openCount = 0;
	/**
	 * -1 means no camera id is known to be open; open sets it, and release and failures reset it.
	 */
	private int currentCameraId = -1;
	private int backCameraId = -1;
	private int frontCameraId = -1;

	/**
	 * Wall-clock deadline in ms before which releaseDelayed defers the release; both open methods
	 * set it to 0.
	 */
	private long releaseTime = 0;
	private final Handler handler;
	private static final int RELEASE_CAMERA = 1;

	private class CameraHandler extends Handler {
		CameraHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the holder's thread and takes the holder's lock. If an open call happened after
		 * the message was posted, openCount is no longer zero and nothing is released.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELEASE_CAMERA:
				synchronized (CameraHolder.this) {
					if (openCount == 0) {
						releaseDelayed();
					}
				}
				break;
			}
		}
	};

	private CameraHolder() {
		HandlerThread thread = new HandlerThread("CameraHolder");
		thread.start();
		handler = new CameraHandler(thread.getLooper());
		numberOfCameras = Camera.getNumberOfCameras();
		cameraInfos = new Camera.CameraInfo[numberOfCameras];
		for (int i = 0; i < numberOfCameras; i++) {
			cameraInfos[i] = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfos[i]);
			// The first camera of each facing wins. For example, back cameras at ids 0 and 2 give
			// backCameraId 0. A facing with no camera stays at -1.
			if (backCameraId == -1
					&& cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;
			}
			if (frontCameraId == -1
					&& cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = i;
			}
		}
	}

	/**
	 * Synchronized, so two threads calling at the same time for the first time still create only
	 * one holder.
	 */
	public static synchronized CameraHolder getInstance() {
		if (instance == null) {
			instance = new CameraHolder();
		}
		return instance;
	}

	public int getNumberOfCameras() {
		return numberOfCameras;
	}

	public Camera.CameraInfo[] getCameraInfos() {
		return cameraInfos;
	}

	public int getBackCameraId() {
		return backCameraId;
	}

	public int getFrontCameraId() {
		return frontCameraId;
	}

	public synchronized Camera open(int cameraId) throws Exception {

		// Asking for a different id releases the held camera first, whatever openCount is.
		if (camera != null && currentCameraId != cameraId) {
			camera.release();
			camera = null;
			currentCameraId = -1;
		}

		if (camera == null) {
			try {
				Log.v("CameraHolder", "open camera " + cameraId);
				// Camera.open throws RuntimeException when the camera is busy or unavailable.
				camera = Camera.open(cameraId);
				currentCameraId = cameraId;
				parameters = camera.getParameters();
			} catch (RuntimeException e) {
				Log.e("CameraHolder", "fail to connect Camera", e);
				currentCameraId = -1;
				parameters = null;
				if (camera != null) {
					camera.release();
					camera = null;
				}
				throw new Exception(e);
			}
		} else {
			// The same id is already open, so the code reconnects to it and restores the cached
			// parameters instead of opening it again.
			try {
				camera.reconnect();
			} catch (IOException e) {
				Log.e("CameraHolder", "reconnect failed.");
				throw new Exception(e);
			}
			camera.setParameters(parameters);
		}

		// Each successful open must be balanced by exactly one release.
		openCount++;
		handler.removeMessages(RELEASE_CAMERA);
		releaseTime = 0;
		return camera;
	}

	/**
	 * Releases any held camera and opens the platform default camera with Camera.open(). It does
	 * not update currentCameraId.
	 */
	public synchronized Camera openDefault() throws Exception {
		if (camera != null) {
			camera.release();
			camera = null;
		}

		if (camera == null) {
			try {
				camera = Camera.open();
				parameters = camera.getParameters();
			} catch (RuntimeException e) {
				Log.e("CameraHolder", "fail to connect Camera", e);
				parameters = null;
				if (camera != null) {
					camera.release();
					camera = null;
				}
				throw new Exception(e);
			}
		} else {
			try {
				camera.reconnect();
			} catch (IOException e) {
				Log.e("CameraHolder", "reconnect failed.");
				throw new Exception(e);
			}
			camera.setParameters(parameters);
		}

		openCount++;
		handler.removeMessages(RELEASE_CAMERA);
		releaseTime = 0;
		return camera;
	}

	/**
	 * Expects a prior successful open. At zero, camera must still be non-null for stopPreview.
	 */
	public synchronized void release() {
		openCount--;
		if (openCount == 0) {
			camera.stopPreview();
			releaseDelayed();
		}
	}

	/**
	 * With releaseTime at 0, as both open methods leave it, now is never less than it, so the
	 * camera is released immediately.
	 */
	private synchronized void releaseDelayed() {
		long now = System.currentTimeMillis();
		if (now < releaseTime) {
			handler.sendEmptyMessageDelayed(RELEASE_CAMERA, releaseTime - now);
		} else {
			camera.release();
			camera = null;
			parameters = null;
			currentCameraId = -1;
		}
	}
}
