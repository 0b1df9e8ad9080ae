/*
 * Opens a camera, previews into an offscreen SurfaceTexture and forwards preview frames to a
 * CameraYUVCallBack, letting at most one through per 80 ms. startCamera shuts down any previewing
 * camera, opens the rear or front device, picks the supported preview size closest to the
 * requested one, prefers NV21, sizes one callback buffer from the format's bits per pixel and
 * starts preview. width and height begin as the requested size and are replaced by the chosen
 * preview size, which is what the callback receives. Each onPreviewFrame delivers under a lock and
 * then hands the buffer back to the camera.
 */
package cn.lanrabex.social.library.multimedia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.opengl.GLES11Ext;

import cn.lanrabex.social.library.Utils.LogUtil;

import java.io.IOException;
import java.util.List;

public class CameraYUVRecord implements Camera.PreviewCallback {
	/**
	 * Strict comparison: after a delivery at 1000 ms, a frame at 1080 ms is dropped and one at
	 * 1081 ms is delivered.
	 */
	private static long frameIntervalMs = 80;
	private String logTag = "VideoDataRecord";
	private int width;
	private int height;
	private SurfaceTexture surfaceTexture;
	private Camera camera = null;
	private boolean previewing = false;
	private long lastFrameTime = 0;

	private Context context;

	private byte[] previewBuffer = null;
	private int previewFormat = 0;

	@SuppressWarnings("deprecation")
	public CameraYUVRecord(Context pContext, int pWidth, int pHeight,
			CameraYUVCallBack pCallBack) {
		this.context = pContext;
		this.width = pWidth;
		this.height = pHeight;
		if (surfaceTexture == null)
			surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

		callback = pCallBack;
	}

	
	private void deliverFrame(byte[] data, long timestamp) throws Exception {
		long tm = System.currentTimeMillis();
		// lastFrameTime of 0 lets the first frame through unconditionally.
		if (lastFrameTime == 0 || (tm - lastFrameTime) > frameIntervalMs) {
			this.lastFrameTime = tm;
			callback.OnVideoData(data, this.width, this.height, previewFormat,
					timestamp);
		}
	}

	/**
	 * Does nothing unless previewing is true; stopCamera covers the case of an open camera that
	 * never started previewing.
	 */
	private void releaseCamera() {
		if (camera != null && previewing) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Returns true only when the back camera is chosen; if rearCamera is false or no back camera
	 * is found the first front camera is used and false is returned. An already open camera is
	 * reused and true is returned.
	 */
	private boolean openCamera(boolean rearCamera) {
		int id = -1;
		boolean isRear = true;
		if (camera == null) {
			if (rearCamera) {
				id = findBackCameraId();
			}
			if (id == -1) {
				isRear = false;
				id = findFrontCameraId();
			}

			camera = Camera.open(id);
		}
		if (previewing) {
			camera.stopPreview();
		}

		if (surfaceTexture != null) {
			try {
				camera.setPreviewTexture(surfaceTexture);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isRear;
	}

	@SuppressWarnings("deprecation")
	public boolean startCamera(boolean rearCamera) {
		boolean succeess = true;
		try {
			releaseCamera();
			// succeess here records which camera was opened, so startCamera returns false both for
			// a front camera and for an error.
			succeess = openCamera(rearCamera);

			Camera.Parameters p = camera.getParameters();
			// Portrait rotates the displayed preview by 90 degrees; landscape leaves it at 0.
			if (this.context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				p.set("orientation", "portrait");
				camera.setDisplayOrientation(90);
			} else {
				p.set("orientation", "landscape");
				camera.setDisplayOrientation(0);
			}

			// Must run before the buffer is sized, because width and height are overwritten with
			// the chosen size.
			Camera.Size size = chooseBestPreviewSize(
					camera.getParameters().getSupportedPreviewSizes(),
					this.width, this.height);
			p.setPreviewSize(size.width, size.height);
			this.width = size.width;
			this.height = size.height;

			p.setJpegQuality(100);
			List<Integer> formats = p.getSupportedPreviewFormats();

			// If NV21 is unsupported the camera's default stays, and the format actually in use is
			// read back after setParameters.
			if (formats.contains(ImageFormat.NV21)) {
				p.setPreviewFormat(ImageFormat.NV21);
			}

			camera.setParameters(p);
			this.previewFormat = camera.getParameters().getPreviewFormat();

			int pixels = this.width * this.height;
			int bpp = ImageFormat.getBitsPerPixel(this.previewFormat);
			// Example: 640x480 at NV21's 12 bits per pixel gives 307200*12/8 = 460800 bytes.
			previewBuffer = new byte[pixels * bpp / 8];
			camera.addCallbackBuffer(previewBuffer);

			camera.setPreviewCallback(this);
			camera.startPreview();
			previewing = true;

		} catch (Exception e) {
			LogUtil.logDebug(logTag, "startCamera error:" + e.toString());
			succeess = false;
		}

		return succeess;
	}

	public void stopCamera() {
		releaseCamera();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		previewing = false;
	}

	/**
	 * First pass keeps sizes whose width/height ratio is within 0.1 of the requested one and picks
	 * the closest height; if none qualifies, the second pass picks the closest height ignoring
	 * ratio. Ties keep the earlier size because of the strict comparison. Example: request 640x480
	 * (1.333); 1280x720 (1.778) is skipped and 640x480 wins with difference 0. A null or empty
	 * list yields null.
	 */
	private Size chooseBestPreviewSize(List<Camera.Size> sizeList, int pWidth,
			int pHeight) {
		double ratio = (double) pWidth / (double) pHeight;

		Size selectedSize = null;
		if (sizeList != null) {
			double minHeightDiff = Double.MAX_VALUE;

			for (Size s : sizeList) {
				double currentRatio = (double) s.width / (double) s.height;
				if (Math.abs(currentRatio - ratio) > 0.1) {
					continue;
				}
				if (Math.abs(s.height - pHeight) < minHeightDiff) {
					selectedSize = s;
					minHeightDiff = Math.abs(s.height - pHeight);
				}
			}

			if (selectedSize == null) {
				minHeightDiff = Double.MAX_VALUE;

				for (Size s : sizeList) {
					if (Math.abs(s.height - pHeight) < minHeightDiff) {
						selectedSize = s;
						minHeightDiff = Math.abs(s.height - pHeight);
					}
				}
			}
		}

		return selectedSize;
	}

	/**
	 * Returns the lowest index of a front-facing camera, or -1 if there is none.
	 */
	private int findFrontCameraId() {
		int id = -1;
		CameraInfo cinfo = new CameraInfo();
		int num = Camera.getNumberOfCameras();
		for (int i = 0; i < num; i++) {
			Camera.getCameraInfo(i, cinfo);
			if (cinfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
				id = i;
				break;
			}
		}
		return id;
	}

	private int findBackCameraId() {
		int id = -1;
		CameraInfo cinfo = new CameraInfo();
		int num = Camera.getNumberOfCameras();
		for (int i = 0; i < num; i++) {
			Camera.getCameraInfo(i, cinfo);
			if (cinfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				id = i;
				break;
			}
		}
		return id;
	}

	private CameraYUVCallBack callback;

	private final Object lock = new Object();

	@Override
	public void onPreviewFrame(byte[] buffers, Camera cam) {
		long timestamp = System.currentTimeMillis();
		// Serialises delivery so overlapping callbacks cannot interleave calls to the callback.
		synchronized (lock) {
			if (buffers != null) {
				try {
					deliverFrame(buffers, timestamp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The buffer is handed back after every callback, including a null one or a failed
			// delivery.
			camera.addCallbackBuffer(previewBuffer);
		}
	}
}
