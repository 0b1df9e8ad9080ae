/*
 * Records a hold-to-record short video from the camera preview and returns it, with an optional
 * cover image, to the calling activity. CameraRecordPreview delivers frames to OnVideoData, which
 * creates the RecordVideoAduio recorder on the first frame and, while the record button is held,
 * feeds frames to it and keeps up to eleven entries in frameList. Touch events on the record
 * button drive startRecording, stopRecording and deleteRecording, and sliding up past basicHeight
 * marks the take for deletion on release. Takes longer than two seconds are encoded to MP4, after
 * which encodeMP4Complete writes a cover, sets the result extras and finishes. recordHandler,
 * which is also handed to the recorder, reacts to message codes 99, 102 and 1.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.multimedia.CameraRecordPreview;
import cn.lanrabex.social.library.multimedia.CameraYUVCallBack;
import cn.lanrabex.social.library.multimedia.RecordVideoAduio;
import cn.lanrabex.social.library.multimedia.VideoAudioData;
import cn.lanrabex.social.library.multimedia.VideoAudioRecordListener;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.ui.widget.ShortVideoProgressView;
import cn.lanrabex.social.ui.widget.ShortVideoProgressView.ShortState;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecordShortVideoActivity extends BaseActivity implements
		android.view.View.OnClickListener, View.OnTouchListener, CameraYUVCallBack,
        VideoAudioRecordListener {
	private ImageView backButton;// 返回按钮
	private ImageView switchCameraButton;// 转换摄像头按钮
	private ImageView colorFilterButton;// 滤镜按钮

	private TextView hintView;// 提示文本view
	private ImageView recordButton;// 录制按钮
	private ShortVideoProgressView progressView;// 进度条view

	private int screenWidth;// 屏幕宽度

	private SurfaceHolder surfaceHolder;
	/**
	 * Preview size requested from the camera; previewHeight is also used for both sides of the
	 * cover, giving a 240x240 image.
	 */
	private static int previewWidth = 320;// 预览宽度
	private static int previewHeight = 240;// 预览高度
	private android.view.SurfaceView surfaceView;

	private CameraRecordPreview cameraPreview;
	private RecordVideoAduio recorderFilter;
	/**
	 * Set when returning from the filter picker so the delayed task in onResume skips openCamera,
	 * because onActivityResult has already opened the camera by then.
	 */
	boolean fromColorFilter = false;
	ProgressBar progressBar;
	private RelativeLayout bottomRecorderLayout;

	private long recordStartTime;// 开始录制时间
	private long totalRecordTime;// 总时长

	/**
	 * True from the first press of a take until stop or delete, so the recorder's startRecording
	 * runs only once per take.
	 */
	private boolean recordingStarted = false;// 是否开始录制
	/**
	 * Gates OnVideoData: frames reach the encoder only while this is true.
	 */
	private boolean isRecordingActive = false; // 是否处于录制状态
	private String videoPath = null; // 视频保存路径
	private String coverPath = null; // 封面保存路径
	private boolean useFrontCamera = true;

	/**
	 * Frames handed to the encoder during the take; encodeVideo divides it by the elapsed time to
	 * get the frame rate.
	 */
	private int frameCount;
	/**
	 * -1 means no filter is applied; otherwise it is the index last passed to setFilter with a
	 * non-zero value.
	 */
	private int selectedFilter = -1;// 滤镜下标
	/**
	 * Synchronized list of sampled frames; generateCover writes a cover only when it holds more
	 * than five entries.
	 */
	private List<VideoAudioData> frameList = Collections
			.synchronizedList(new LinkedList<VideoAudioData>());


	private RelativeLayout progressLayout;
	/**
	 * Top of the bottom layout measured from the top of the record button. For example, a layout
	 * top at 1500 px and a button top at 1600 px give -100, so a touch Y of -100 or less (relative
	 * to the button) counts as sliding out.
	 */
	private float basicHeight;// 滑动取消录制的基准Y值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before setContentView and before videoPath is set, so the dialog's button is the
		// only way out.
		if (!DeviceInfo.isCameraAvailable(true)) {
			new GAlertDialog.Builder(context)
					.setTitle("摄像头权限未开启")
					.setMessage("请在手机设置中开启摄像头权限")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
			return;

		}
		// One temp file per activity instance, reused for every take; it is null if the file could
		// not be created.
		videoPath = createVideoPath();
		setContentView(R.layout.activity_record_short_video);

		initViews();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	public void onResume() {
		super.onResume();
		// 延迟200毫秒打开摄像头
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!fromColorFilter)
					openCamera();
				fromColorFilter = false;
			}
		}, 200);


	}

	@Override
	public void onPause() {
		super.onPause();

		// closeCamera also nulls cameraPreview, so the next openCamera builds and configures a
		// fresh preview.
		closeCamera();
		if (recorderFilter != null)
			recorderFilter.pauseRecording();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Makes the video directory if needed and creates a uniquely named empty .mp4 file in it;
	 * returns null if that throws.
	 */
	private String createVideoPath() {
		String mp4File = null;
		File fileDir = new File(FileManager.getInstance().getVideoDir());
		fileDir.mkdirs();
		try {
			File mp4TempFile = File.createTempFile(
					"recording_short_video", ".mp4", fileDir);
			mp4File = mp4TempFile.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mp4File;
	}

	/**
	 * 打开滤镜
	 */
	private void openColorFilter() {
		Intent intent = new Intent(this, ColorFilterView.class);
		// Request code 1 is the one handled in onActivityResult.
		startActivityForResult(intent, 1);
	}

	/**
	 * 成员变量初始化
	 */
	protected void initViews() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		initTopButtons();
		initBottomViews();
		initSurfaceView();
		final int[] p = new int[2];
		final int[] c = new int[2];

		// Posted so that the positions are read after layout; before that, both arrays would stay
		// zero.
		bottomRecorderLayout.post(new Runnable() {
			@Override
			public void run() {
				bottomRecorderLayout.getLocationOnScreen(p);
				recordButton.getLocationOnScreen(c);
				basicHeight = p[1] - c[1];
			}
		});

	}

	/**
	 * 初始化顶部按钮
	 */
	private void initTopButtons() {
		backButton = (ImageView) findViewById(R.id.record_short_video_back_btn);
		backButton.setOnClickListener(this);
		switchCameraButton = (ImageView) findViewById(R.id.record_short_video_switch_camera);
		switchCameraButton.setOnClickListener(this);

	}

	/**
	 * 初始化底部Views
	 */
	private void initBottomViews() {

		bottomRecorderLayout = (RelativeLayout) findViewById(R.id.bottom_recorder);

		hintView = (TextView) findViewById(R.id.record_short_video_info);
		hintView.setVisibility(View.GONE);
		colorFilterButton = (ImageView) findViewById(R.id.record_short_video_colorfilter_btn);
		colorFilterButton.setOnClickListener(this);

		recordButton = (ImageView) findViewById(R.id.record_short_video_record);
		recordButton.setOnTouchListener(this);

		progressView = (ShortVideoProgressView) findViewById(R.id.record_short_video_progress_recorder);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);

		progressLayout = (RelativeLayout) findViewById(R.id.layout_progress_bar);
		progressLayout.setVisibility(View.GONE);

	}

	/**
	 * 隐藏提示文本
	 */
	private void hideHint() {
		hintView.setVisibility(View.GONE);
	}

	/**
	 * 显示提示文本
	 */
	private void showHint() {
		hintView.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化视频预览Surfaceview
	 */
	private void initSurfaceView() {
		if (surfaceView == null) {
			surfaceView = (SurfaceView) findViewById(R.id.camera_surface);

			// The ratio is always 1.0, so the surface is square: a 1080 px wide screen gives
			// 1080x1080. This matches setSurface.
			int cameraHeight = (int) (screenWidth * (previewWidth / (previewWidth * 1.0f)));
			ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
			layoutParams.width = screenWidth;
			layoutParams.height = cameraHeight;
			surfaceView.setLayoutParams(layoutParams);

			surfaceHolder = surfaceView.getHolder();
		}
	}

	/**
	 * 打开摄像头
	 */
	protected void openCamera() {
		LogUtil.logError("RecordShortVideoActivity", "打开摄像头");
		if (cameraPreview == null) {
			cameraPreview = new CameraRecordPreview(this);
			cameraPreview.setYuvCallback(previewWidth, previewHeight, this);
			// The surface is set to screenWidth by screenWidth, matching the square size given to
			// the SurfaceView in initSurfaceView.
			cameraPreview.setSurface(surfaceHolder, screenWidth, screenWidth);
		}
		// Runs on every call, while the callback and surface setup happens only when a new preview
		// was created.
		cameraPreview.openCamera(useFrontCamera, previewWidth, previewHeight);
		cameraPreview.startPreview(surfaceHolder);
	}

	/**
	 * 关闭摄像头
	 */
	protected void closeCamera() {
		if (cameraPreview != null) {
			cameraPreview.closeCamera();
			LogUtil.logError("RecordShortVideoActivity", "close摄像头");
		}
		cameraPreview = null;
	}

	/**
	 * 转换前后摄像头
	 */
	protected void switchCamera() {
		// The flag flips even without a preview, so the next openCamera uses the chosen side.
		useFrontCamera = !useFrontCamera;
		if (cameraPreview != null) {
			cameraPreview.switchCamera(useFrontCamera, previewWidth, previewHeight);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// While the encoding progress bar is visible, touches are consumed and ignored.
		if (progressBar.isShown()) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				LogUtil.logError("RecordShortVideoActivity",
						"mIsOut  ===    " + mIsOut);
				recordButton.setBackgroundResource(R.drawable.record_short_up);
				// mIsOut was set by an earlier MOVE above basicHeight, so releasing there discards
				// the take instead of stopping it.
				if (mIsOut) {
					mIsOut = false;
					deleteRecording();
				} else {
					stopRecording();
					mIsOut = false;
				}
				hideHint();
				break;
			case MotionEvent.ACTION_DOWN:
				recordButton.setBackgroundResource(R.drawable.record_short_down);
				startRecording();
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getY() <= basicHeight) {
					mIsOut = true;
					updateHintText(1);
				} else {
					updateHintText(2);
				}
				break;
		}
		// Returning true for every event keeps MOVE and UP events coming to this button after
		// DOWN.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_short_video_back_btn:
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode1907);
			finish();
			break;
		case R.id.record_short_video_switch_camera:
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode1909);
			switchCamera();
			break;
		case R.id.record_short_video_colorfilter_btn:
			openColorFilter();
			break;
		default:
			break;
		}
	}

	/**
	 * 开始录制
	 */
	private void startRecording() {
		// The recorder exists only after the first preview frame arrives, so presses before that
		// do nothing.
		if (recorderFilter == null) {
			return;
		}
		if (!recordingStarted) {
			recordingStarted = true;
			recorderFilter.startRecording();
			frameList.clear();
			frameCount = 0;
		}
		// Reset on each press, so elapsed time always counts from the latest press.
		recordStartTime = System.currentTimeMillis();// 获取开始录制的时间
		progressView.setState(ShortState.START);
		isRecordingActive = true;
	}

	/**
	 * 结束录制
	 */
	final void stopRecording() {
        MobclickAgent.onEvent(context, Constants.MaiDian.eventCode1908);
		if (recorderFilter == null) {
			return;
		}
		hideHint();
		isRecordingActive = false;
		recordingStarted = false;
		progressView.setState(ShortState.PAUSE);
		recorderFilter.stopPutData();// stop视频
		totalRecordTime = System.currentTimeMillis() - recordStartTime;// 获取总时长
		// For example, a 1500 ms hold shows the too-short toast and deletes the take, while a 2500
		// ms hold goes on to encoding.
		if (totalRecordTime > 2000.0f) {
			// 开始压缩录制的视频
			encodeVideo();
		} else {
			showTooShortToast();
			deleteRecording();// 删除录制
		}
		totalRecordTime = 0;
	}

	/**
	 * 删除录制
	 */
	private void deleteRecording() {
		recordingStarted = false;
		progressView.setState(ShortState.DELETE);
		// 清空帧列表
		frameList.clear();
		if (recorderFilter != null)
			recorderFilter.finishPutData();// 关闭和释放视频文件
		// Restarting the clock here keeps any late OnVideoData call from measuring time from the
		// discarded take.
		recordStartTime = System.currentTimeMillis();

	}

    private void showTooShortToast() {
        Toast.makeText(this, "视频过短", Toast.LENGTH_SHORT).show();

    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: {
			// Opens the camera now and sets the flag so that onResume, which follows, does not
			// open it again.
			openCamera();
			fromColorFilter = true;

			final Intent intent = data;
			Handler handler = new Handler();
			// After 800 ms, applies the picker's "select" extra; a missing extra reads as 0, which
			// clears the current filter.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (intent != null) {
						int selected = intent.getIntExtra("select", 0);
						switchFilter(1, selected, 1); // 根据返回的选择切换滤镜
					}
				}
			}, 800);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 切换滤镜
	 */
	final void switchFilter(int type, int filterIndex, int value) {
		// Toggles filters. From none, index 3 selects 3 with the given value. Choosing 3 again, or
		// choosing 0, sends index 3 with value 0 and resets to none. Index 0 with nothing selected
		// returns without calling the preview.
		if (selectedFilter == -1) {
			if (filterIndex == 0) {
				return;
			} else {
				selectedFilter = filterIndex;
			}
		} else if (filterIndex == 0) {
			filterIndex = selectedFilter;
			value = 0;
			selectedFilter = -1;
		} else if (selectedFilter == filterIndex) {
			value = 0;
			selectedFilter = -1;
		} else {
			selectedFilter = filterIndex;
		}
		// Relies on cameraPreview being open when this runs.
		cameraPreview.setFilter(1, filterIndex, value);
	}

	/**
	 * 编码结束
	 */

	@Override
	public void encodeMP4Complete() {
		// The camera is closed before the cover is read from the finished file. Message 102 hides
		// the spinner, and coverfile stays null when too few frames were sampled.
		closeCamera();
		generateCover();
		recordHandler.sendEmptyMessage(102);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("mp4file", videoPath);
		bundle.putString("coverfile", coverPath);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		LogUtil.logDebug("RecordShortVideoActivity", " encodeMP4Complete编码完成了 ");
	}

	/**
	 * 写入视频帧
	 */

	@Override
	public int OnVideoData(byte[] data, int w, int h, int format, long timestamp) {
		// The recorder is sized from the first frame's dimensions and writes to videoPath.
		if (recorderFilter == null) {

			recorderFilter = new RecordVideoAduio(recordHandler, w, h,
					videoPath, this);
		}
		if (isRecordingActive) {
			long thisTime; // 帧时间戳
			thisTime = timestamp;
			LogUtil.logDebug("RecordShortVideoActivity",
					"mStartTime===" + "=" + recordStartTime);
			totalRecordTime = System.currentTimeMillis() - recordStartTime;// 获取总时长
			LogUtil.logDebug("RecordShortVideoActivity",
					"mTotalTime===========" + totalRecordTime);
			// The hint stays visible for the first 3 s of a take, and the take stops itself at 10
			// s.
			if (totalRecordTime >= 3000.0f) {
				LogUtil.logDebug("RecordShortVideoActivity", "======1=====");
				hideHint();
			} else {
				LogUtil.logDebug("RecordShortVideoActivity", "======2=====");
				showHint();
			}
			if (totalRecordTime >= 10000.0f) { // 达到规定时长了
				stopRecording();
			} else {
				
				try {
					// Sleeping 100 ms per frame on the callback thread holds the delivery rate to
					// at most about ten frames per second.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				frameCount++; // 帧数
				recorderFilter.encodeVideoFrame(data, w, h, format, thisTime);
				addFrame(data);
				
			}
			
		} else {
			hideHint();
		}
		return 0;
	}

	/**
	 * 编码视频
	 */
	private void encodeVideo() {
		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		if (recorderFilter != null) {
			int frameRate = 0;
			// For example, 45 frames over 5000 ms give 9 fps. Under one second elapsed, or a
			// result of 0, falls back to 10 fps.
			if (totalRecordTime / 1000 != 0) {
				frameRate = (int) (frameCount * 1000L / totalRecordTime);
			}
			if (frameRate == 0) {
				frameRate = 10;
			}
			recorderFilter.stopPutData();
			recorderFilter.startMp4Encoding(frameRate);
			
		}
	}

	/**
	 * 添加视频帧到帧列表中
	 * 
	 * @param image
	 *            视频帧数据
	 */
	private void addFrame(byte[] image) {
		// Samples only while a take is active, and stops adding once the list holds eleven
		// entries.
		if (recordingStarted) {
			if (frameList.size() <= 10) {
				VideoAudioData tmp = new VideoAudioData();
				tmp.setDataWithCurrentTime(image, image.length, 2);
				frameList.add(tmp);
			}
		}
	}

	/**
	 * 生成封面图片
	 */
	private void generateCover() {
		if (recorderFilter == null) {
			return;
		}
		if (frameList != null) {
			if (frameList.size() > 5) {// 帧数足够时根据视频生成
				saveCoverImage();
			}
		}
	}

	public void saveCoverImage() {
		// extractThumbnail center-crops the video's mini thumbnail to a square, which is saved as
		// a JPEG in the cover directory under a timestamp name.
		int width = previewHeight;
		int height = previewHeight;
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Video.Thumbnails.MINI_KIND);
		frame = ThumbnailUtils.extractThumbnail(frame, width, height);
		coverPath = FileManager.getInstance().getVideoCoverDir()
				+ System.currentTimeMillis() + ".jpg";
		File file = new File(coverPath);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		frame.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		try {
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * State 1 is the red slide-to-cancel hint, 2 is the normal recording hint, and 3 sets a third
	 * string; only state 1 also makes the view visible.
	 */
	private void updateHintText(int state) {
		switch (state) {
		case 1:// 需要取消录制视频
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(getResources().getString(
					R.string.record_short_hit_2));
			hintView.setTextColor(getResources().getColor(R.color.color_f15369));
			break;

		case 2:// 录制视频状态
			hintView.setText(getResources().getString(R.string.record_short_hit_1));
			hintView.setTextColor(getResources().getColor(R.color.color_ffffff));
			break;
		case 3:
			hintView.setText(getResources().getString(R.string.record_short_hit_3));
			hintView.setTextColor(getResources().getColor(R.color.color_ffffff));
			break;
		default:
			break;
		}
	}

	/**
	 * Set when a drag goes above basicHeight and cleared on release.
	 */
	private boolean mIsOut = false;
	/**
	 * Code 99 reports a missing audio permission, shows a dialog that finishes the activity, and
	 * stops recording. Code 102 hides the spinner, and code 1 stops recording.
	 */
	private Handler recordHandler = new Handler() {
		@Override
		public void handleMessage(Message positionMessage) {
			switch (positionMessage.what) {
				case 99:
					new GAlertDialog.Builder(context)
							.setTitle("录音权限未开启")
							.setMessage("请在手机设置中开启录音权限")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											finish();
										}
									}).show();
					stopRecording();
					break;
				case 102:
					progressBar.setVisibility(View.GONE);
					break;
	
				case 1:
					stopRecording();
				default:
					break;
			}

		}
	};
}
