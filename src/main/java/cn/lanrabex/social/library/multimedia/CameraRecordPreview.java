package cn.lanrabex.social.library.multimedia;

import android.content.Context;
import android.view.SurfaceHolder;

import java.util.Arrays;

/**
 * Camera preview with a colour filter: CameraYUVRecord takes the frames off screen, each frame
 * goes to the YUV callback and to CameraRecordPreviewDrawThread, which draws it (filtered) on the
 * surface.
 */
public class CameraRecordPreview implements CameraYUVCallBack {

	private final Context context;
	private int width;
	private int height;
	private CameraYUVCallBack callback;
	private CameraYUVRecord camera;
	private CameraRecordPreviewDrawThread drawThread;
	private int[] pendingFilter;

	public CameraRecordPreview(Context context) {
		this.context = context;
	}

	public void setYuvCallback(int width, int height, CameraYUVCallBack callback) {
		this.width = width;
		this.height = height;
		this.callback = callback;
	}

	public void setSurface(SurfaceHolder holder, int screenWidth, int screenHeight) {
		drawThread = new CameraRecordPreviewDrawThread(holder, screenWidth, screenHeight);
	}

	public void openCamera(boolean front, int width, int height) {
		if (camera != null) {
			camera.stopCamera();
		}
		camera = new CameraYUVRecord(context, width, height, this);
		camera.startCamera(!front);
	}

	public void startPreview(SurfaceHolder holder) {
		if (drawThread != null) {
			drawThread.setRun(true);
			new Thread(drawThread).start();
		}
	}

	public void switchCamera(boolean front, int width, int height) {
		openCamera(front, width, height);
	}

	public void closeCamera() {
		if (camera != null) {
			camera.stopCamera();
			camera = null;
		}
		if (drawThread != null) {
			drawThread.setRun(false);
		}
	}

	/**
	 * Type 1 picks colour filter idx (ColorFilterView's codes), types 2 to 4 set a beautify value;
	 * enable 0 turns it off. It takes effect from the next frame.
	 */
	public void setFilter(int type, int idx, int enable) {
		synchronized (this) {
			int[] old = pendingFilter == null ? new int[0] : pendingFilter;
			int[] next = Arrays.copyOf(old, old.length + 2);
			next[old.length] = type;
			next[old.length + 1] = enable == 0 ? 0 : idx;
			pendingFilter = next;
		}
	}

	@Override
	public int OnVideoData(byte[] data, int width, int height, int format, long timestamp) {
		if (drawThread != null) {
			drawThread.setCameraData(data, width, height, format);
			int[] filter;
			synchronized (this) {
				filter = pendingFilter;
				pendingFilter = null;
			}
			if (filter != null) {
				for (int i = 0; i + 1 < filter.length; i += 2) {
					drawThread.setColorfilteInfo(filter[i], filter[i + 1]);
				}
			}
		}
		return callback == null ? 0 : callback.OnVideoData(data, width, height, format, timestamp);
	}
}
