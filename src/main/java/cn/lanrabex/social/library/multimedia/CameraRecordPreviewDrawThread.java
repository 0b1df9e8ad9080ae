/*
 * Draws camera frames onto a SurfaceHolder from a polling render loop. Producers call
 * setCameraData, which copies a frame into a synchronized queue only while the loop is enabled and
 * no draw is in progress. run() takes the oldest frame, applies the colour effect if
 * setColorfilteInfo has enabled it, decodes the semi-planar YUV bytes to an RGB_565 bitmap and
 * stretches it to the screen size. setRun(true) must be called before run() starts, or the loop
 * exits at once; setRun(false) empties the queue and ends the loop, which then closes the effect.
 */
package cn.lanrabex.social.library.multimedia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import cn.lanrabex.social.library.Utils.BeautifyInfo;
import cn.lanrabex.social.library.Utils.ClolorFilterInfo;
import cn.lanrabex.social.library.Utils.ColorfilteInterface;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CameraRecordPreviewDrawThread implements Runnable {
	private SurfaceHolder mHolder = null;
	private boolean mIsRun = false;
	/**
	 * While true, setCameraData drops incoming frames, so frames that arrive during a draw are
	 * skipped rather than queued.
	 */
	private boolean mIsDrawIng = false;
	private List<VideoAudioData> singlelist;
	private String TAG = "CameraPreviewDrawThread";
	private int mWidth;
	private int mHeight;
	private int mScreenWidth;
	private int mScreenHight;
	private ColorfilteInterface mColorFilter;
	private boolean mIsColorFilter = false;

	public CameraRecordPreviewDrawThread(SurfaceHolder pHolder,
			int ScreenWidth, int ScreenHight) {
		mHolder = pHolder;
		// Synchronized because setCameraData adds on the caller's thread while drawSurfaceView
		// removes on the render thread.
		singlelist = Collections.synchronizedList(new LinkedList<VideoAudioData>());
		mScreenWidth = ScreenWidth;
		mScreenHight = ScreenHight;
	}

	@Override
	public void run() {
		while (mIsRun) {
			drawSurfaceView();
		}
		// Reached only after setRun(false), so the queue is cleared and the effect closed on the
		// render thread.
		stopDraw();
	}

	public void setCameraData(byte[] data, int width, int height, int format) {
		// The effect is sized from the first frame offered, even one dropped below, and is not
		// re-initialised if later frames differ.
		if (mColorFilter == null) {
			mColorFilter = new ColorfilteInterface();
			mColorFilter.InitEffect(width, height);
		}
		if (mIsDrawIng == true)
			return;

		if (mIsRun == false)
			return;

		// Stored in fields and read at draw time, so every queued frame is decoded with the most
		// recently offered size.
		mWidth = width;
		mHeight = height;
		VideoAudioData stcameraFrame = new VideoAudioData();
		// type 2 marks a video frame
		stcameraFrame.setDataWithCurrentTime(data, data.length, 2);
		singlelist.add(stcameraFrame);
	}

	public void setRun(boolean pRun) {
		mIsRun = pRun;
		if (!mIsRun) {
			singlelist.clear();
		}
	}

	private void drawSurfaceView() {
		// With nothing queued the loop sleeps 20 ms and returns, polling rather than blocking.
		if (singlelist.size() <= 0) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		mIsDrawIng = true;
		try {
			// Removing index 0 draws frames oldest first.
			VideoAudioData cameraData = singlelist.remove(0);
			if (mHolder != null) {
				synchronized (mHolder) {
					try {
						
						byte[] datas = new byte[cameraData.getLength()];
						System.arraycopy(cameraData.getData(), 0, datas, 0, cameraData.getLength());
						Canvas mCanvas = mHolder.lockCanvas();
						if(mIsColorFilter)
						{
							mColorFilter.EncodeEffect(datas, datas.length);
						}

						Bitmap mBitmap = SaveYCbCr_420_SPToBmp(datas, mWidth, mHeight);

						// The destination spans the whole screen size, so the bitmap is scaled to
						// fit regardless of frame size.
						Rect dest = new Rect(0, 0, mScreenWidth,
								mScreenHight);

						mCanvas.drawBitmap(mBitmap, new Rect(0, 0, mBitmap
								.getHeight(), mBitmap.getHeight()), dest, null);
						mHolder.unlockCanvasAndPost(mCanvas);
						// A new bitmap is built for every frame, so its pixels are released as
						// soon as it has been posted.
						mBitmap.recycle();
						try {
							// A 10 ms pause after each posted frame throttles drawing.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}

		// Reset after any caught exception, so setCameraData starts accepting frames again even if
		// a draw failed.
		mIsDrawIng = false;
	}

	private void stopDraw() {
		singlelist.clear();
		if(mColorFilter!=null)
		{
			mColorFilter.CloseEffect();
		}
	}

	public Bitmap SaveYCbCr_420_SPToBmp(byte[] pData, int w, int h) {
		if (null != pData) {
			Bitmap bitmap = null;
			// One packed ARGB int per pixel, so w*h entries; pData must hold at least w*h*3/2
			// bytes for the decoder.
			int[] rgb = new int[w * h];
			decodeYUV420SPrgb565(rgb, pData, w, h);
			bitmap = Bitmap.createBitmap(rgb, w, h, Bitmap.Config.RGB_565);
			return bitmap;
		}
		return null;
	}

	/**
	 * Each row j reads its chroma from row j/2 of the interleaved plane after the w*h luma bytes,
	 * and each V,U pair read at an even column serves two pixels. Arithmetic is fixed point scaled
	 * by 1024 (1192 is about 1.164 × 1024), so channel values are clamped to 0..262143 before the
	 * top 8 bits are shifted into place. Example: y=235, u=v=0 gives 1192*219 = 261048; shifted
	 * left by 6 this is 0xFEEE00, masked to 0xFE0000, so red is 254.
	 */
	public static void decodeYUV420SPrgb565(int[] rgbBuf, byte[] yuv420sp,
			int width, int height) {
		final int frameSize = width * height;
		int y1192, r, g, b, y, u, v;
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			u = 0;
			v = 0;
			for (int i = 0; i < width; i++, yp++) {
				y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0) {
					y = 0;
				}
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

				// r<<6, g>>2 and b>>10 each move bits 10..17 of the scaled value into the red,
				// green and blue bytes; alpha is forced to 0xff.
				rgbBuf[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	/**
	 * Enables filtering from now on. Type 1 sets a filter type, 2 to 4 a beautify value, and other
	 * types set nothing. mColorFilter exists only after setCameraData has been offered a frame.
	 */
	public void setColorfilteInfo(int type, int iData)
	{
		mIsColorFilter = true;
		switch(type)
		{
		case 1:
			ClolorFilterInfo cf = new ClolorFilterInfo();
			cf.m_iEnable = 1;
			cf.m_iFilterType = iData;
			mColorFilter.SetEffectOptions(type, cf);
			break;
		case 2:
		case 3:
		case 4:
			BeautifyInfo bt = new BeautifyInfo();
			bt.m_iEnable = 1;
			bt.m_iValue = iData;
			mColorFilter.SetEffectOptions(type, bt);
			break;
		default:
			break;
		}
	}
}
