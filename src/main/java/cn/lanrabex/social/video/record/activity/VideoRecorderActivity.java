package cn.lanrabex.social.video.record.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.video.beautify.activity.VideoBeautifyActivity;
import cn.lanrabex.social.video.common.view.LoadingDialog;
import cn.lanrabex.social.video.common.view.WinToast;
import cn.lanrabex.social.video.record.helper.CameraHolder;
import cn.lanrabex.social.video.record.receiver.FinishReceiver;
import cn.lanrabex.social.video.record.utils.VideoRecordUtil;
import cn.lanrabex.social.video.record.utils.VideoUtil;
import cn.lanrabex.social.video.record.view.CountDownAnimation;
import cn.lanrabex.social.video.record.view.SquareFocusView;
import cn.lanrabex.social.video.record.view.SquareFocusView.GUIDESTEP;
import cn.lanrabex.social.video.record.view.VideoRecordPreview;
import cn.lanrabex.social.video.record.view.VideoRecordProgressView;
import cn.lanrabex.social.video.record.view.VideoRecordProgressView.ReachMinTimeListener;
import cn.lanrabex.social.video.record.view.VideoRecordProgressView.State;

import com.renrelor.video.utils.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class VideoRecorderActivity extends VideoBaseActivity implements
		Camera.AutoFocusCallback, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, SurfaceHolder.Callback,
		View.OnClickListener, View.OnTouchListener {
	private static final String TAG = VideoRecorderActivity.class
			.getSimpleName();

	/**
	 * Preferred video sizes, best first, matched exactly against the camera's list.
	 */
	private static final int[][] PREVIEW_SIZES = { { 640, 480 }, { 720, 480 },
			{ 320, 480 }, { 1280, 720 } };


	// for countdown
	private TextView countDownText;
	// for preview
	private VideoRecordPreview previewView;

	// for indicator and marker
	VideoRecordProgressView progressView;
	private Button backDeleteButton; // 回退
	Button nextButton; // 下一步按钮
	private Button recordButton; // 录制按钮

	// for focus
	SquareFocusView focusView;
	
	// loading dialog
	LoadingDialog loadingDialog;
	
	// control buttons
	TextView switchCameraButton;
	private ImageButton cancelButton; // 取消按钮
	private ImageButton menuButton; // 设置按钮

	private boolean flashAvailable;
	
	// preview parameters
	private Camera.Parameters cameraParameters;
	private CamcorderProfile camcorderProfile;
	private int displayOrientation; // 手机显示的方向
	MyOrientationEventListener orientationListener;
	private int previewWidth, previewHeight;
	private int screenWidth;

	// recoder
	private MediaRecorder mediaRecorder; // 视频录制对象实例
	private FinishReceiver finishReceiver;  // 广播接收
	private CountDownAnimation countDownAnimation;  // 信息显示

	private File storageDir;
	private Context appContext;
	private PopupWindow menuPopup; // 菜单设置
	private ImageView gridImage; // 格界
	private ImageView lightImage;
	private ImageView delayImage;
	String folderName;
	String topicIds;

	int[] selectionFlags;  // 选择的flag
	long lastTouchTime;  // 上次触摸时间
	
	// camera parameters
	private int cameraCount;
	private int rearCameraId;
	private int frontCameraId;
	/**
	 * This default is overwritten in onCreate from the camera count.
	 */
	private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT; // 默认前置
	boolean cameraFailed = false; //打开摄像头失败
	boolean previewRunning = false;
	boolean activityPaused = false; //活动暂停
	boolean recording = false;

	private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private SurfaceHolder surfaceHolder = null;
	private int mediaRotation = 0; 

	/**
	 * 0 means storage is usable. Any other value blocks recording.
	 */
	int storageStatus = 0;
	
	// path part
	private boolean needNewFolder = true;  // 需要新建目录
	String currentVideoPath = null; // 当前录制的视频
	
	
	private String clipFolderPath = null; // 路径
	/**
	 * Ordered clips of the current session. Each entry is {recorded path, processed path}.
	 */
	LinkedList<String[]> clipList = null;

	boolean touchEnabled = false;
	private boolean focusAreaSupported = false; // 支持条件判断
	
	boolean focusReady = true;
	private boolean deleteMode = false; // 删除模式

	private int requestType = -1; // 请求类型
	
	boolean userCancelled = false; // 用户操作

	private String resultPath = null; // 视频结果目录
	
	/**
	 * Message 1 reopens the camera that onPause closed and refreshes storageStatus.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 权限检测
		handler.sendEmptyMessage(1);
		// Reads appContext, which initStorageAndTopics sets in onCreate. onCreate therefore has to
		// run first.
		checkRecordPermission();
	}
	
	
	private void checkRecordPermission() {
		PackageManager pm = getPackageManager();
		String permission = "android.permission.RECORD_AUDIO";
		int permission2 = pm.checkPermission(permission, this.getPackageName());
		boolean result = permission2 == PackageManager.PERMISSION_GRANTED;
		
		if (!result) {
			WinToast.show(VideoRecorderActivity.this, "请打开录音权限");
			finish();
			return;
		}
		
		// 录制面板检测
		SharedPreferences sp = VideoRecordUtil.getPreferences(appContext);
		// On the first run only, a throwaway recording is started and deleted. The flag is stored
		// only after start succeeds, so a failure, including a null recorder, repeats the probe on
		// the next resume.
		boolean detected = sp.getBoolean("CHECK_PERMISSION", false);
		if (!detected) {
			try {
				initializeRecorder();
				mediaRecorder.start();
			} catch (Exception e) {
				Log.e(TAG, "record permission probe failed", e);
				releaseMediaRecorder();
				return;
			}
			
			try {
				resetMediaRecorder();
			} finally {
				deleteFileAsync(currentVideoPath);
			}
			
			sp.edit().putBoolean("CHECK_PERMISSION", true).commit();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screenWidth = VideoRecordUtil.getScreenSize(this)[0];
		VideoRecordUtil.setScreenBrightness(getWindow(),getContentResolver());
		finishReceiver = new FinishReceiver(this);
		registerReceiver(finishReceiver, new IntentFilter("cn.com.fetion.finish"));  // 结束页面

		cameraCount = CameraHolder.getInstance().getNumberOfCameras();
		rearCameraId = CameraHolder.getInstance().getFrontCameraId();
		frontCameraId = CameraHolder.getInstance().getBackCameraId();
		if (cameraCount == 1) {
			currentCameraId = frontCameraId;
		} else {
			currentCameraId = rearCameraId;
		}
		
		chooseCamcorderProfile();
		
		// The camera is opened on a worker thread while the layout is inflated. cameraFailed is
		// written there and read only after join.
		Thread openThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					cameraFailed = false;
					startPreview();
				} catch (Exception ex) {
					ex.printStackTrace();
					cameraFailed = true;
				}
			}
		});

		openThread.start();

		setContentView(cn.lanrabex.social.R.layout.video_record_activity);

		countDownText = (TextView) findViewById(cn.lanrabex.social.R.id.camera_delay_count_down);
		previewView = (VideoRecordPreview) findViewById(cn.lanrabex.social.R.id.camera_preview);
		
		progressView = (VideoRecordProgressView) findViewById(cn.lanrabex.social.R.id.camera_indicator);

		switchCameraButton = (TextView) findViewById(cn.lanrabex.social.R.id.video_record_camera_change);
		cancelButton = (ImageButton) findViewById(cn.lanrabex.social.R.id.video_record_cancel);
		menuButton = (ImageButton) findViewById(cn.lanrabex.social.R.id.video_menu);
		backDeleteButton = (Button) findViewById(cn.lanrabex.social.R.id.video_record_back_delete);
		nextButton = (Button) findViewById(cn.lanrabex.social.R.id.video_record_next);
		recordButton = (Button) findViewById(cn.lanrabex.social.R.id.video_record_btn);

		focusView = (SquareFocusView) findViewById(cn.lanrabex.social.R.id.video_focus_view);

		focusView.setOnTouchListener(this); // 设置聚焦视图按钮监听
		recordButton.setOnTouchListener(this);
		switchCameraButton.setOnClickListener(this);// 切换摄像头
		cancelButton.setOnClickListener(this); // 取消按钮
		backDeleteButton.setOnClickListener(this); // 回退删除
		nextButton.setOnClickListener(this); // 下一步按钮
		menuButton.setOnClickListener(this);	// 菜单按钮
		
		initViewsState();

		initCountDown();

		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);

		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 方向处理
		orientationListener = new MyOrientationEventListener(this);

		try {
			// join makes the worker's writes to camera and cameraFailed visible here. If the
			// thread is interrupted, the failure check is skipped.
			openThread.join();
			if (cameraFailed) {
				WinToast.show(this, "无法打开摄像头");
				finish();
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// After 300 ms message 2 enables touch handling and schedules the first autofocus.
		handler.sendEmptyMessageDelayed(2, 300); // 聚焦设置

		loadingDialog = new LoadingDialog(this);
		needNewFolder = true;

		Intent in = getIntent();

		if (in != null) {
			Bundle bundle = in.getExtras();
			if (bundle != null)
				requestType = bundle.getInt("request_type");
		}

		initStorageAndTopics();
	}

	public void notifyRecordingToggled() {
	}

	public void notifyRecordingChanged(){
	}

	List<Integer> streamIds = new ArrayList<Integer>();
	Integer enforcedStreamId = null;

	/* STREAM_<TYPE> */
	@SuppressWarnings("unchecked")
	private void initStorageAndTopics() {
		streamIds.add(AudioManager.STREAM_VOICE_CALL);
		streamIds.add(AudioManager.STREAM_SYSTEM);
		streamIds.add(AudioManager.STREAM_RING);
		streamIds.add(AudioManager.STREAM_MUSIC);
		streamIds.add(AudioManager.STREAM_ALARM);
		streamIds.add(AudioManager.STREAM_NOTIFICATION);
		streamIds.add(AudioManager.STREAM_DTMF);

		try {
			// STREAM_SYSTEM_ENFORCED is read by reflection. When the field is missing, the list
			// keeps seven entries.
			enforcedStreamId = (Integer) AudioManager.class.getField(
					"STREAM_SYSTEM_ENFORCED").get(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (enforcedStreamId != null)
			streamIds.add(enforcedStreamId);
		// Holds one flag slot per collected stream id, so it is sized only after the optional
		// stream is added.
		selectionFlags = new int[streamIds.size()];
		topicIds = getIntent().getStringExtra("topic_ids");

		appContext = this;
		folderName = "face";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			storageDir = new File(new File(Environment.getExternalStorageDirectory(), folderName), "resource");

			appContext.getExternalCacheDir();
		} else {
			File cacheDir = appContext.getFilesDir();
			storageDir = new File(new File(cacheDir, "draft"), "resource");
		}
	}


	private void initCountDown() {
		countDownAnimation = new CountDownAnimation(countDownText, 3);
		ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, 1,
				0.5f,
				1, 0.5f);
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(scale);
		set.addAnimation(alpha);
		countDownAnimation.setCount(3);
		countDownAnimation.setAnimation(set);
		countDownAnimation
				.setListener(new CountDownAnimation.CountDownListener() {
					@Override
					public void onCountDownEnd(CountDownAnimation animation) {
						// The countdown only starts a recording if none is running.
						if (!recording) {
							resetDeleteMode();
							toggleCountDown();
							startVideoRecording();
						}
					}
				});
	}


	final void initViewsState() {
		initPopupMenu();
		cancelButton.setEnabled(true);
		switchCameraButton.setVisibility(View.VISIBLE);
		menuButton.setEnabled(true);
		nextButton.setVisibility(View.INVISIBLE); // 开始一定是隐藏的

		showGuideStep1();
		
		if (cameraCount == 0) {
			WinToast.show(this, "设备没有摄像头，不支持拍摄视频");
			finish();			
		} else if (cameraCount == 1 && rearCameraId == -1) {
			switchCameraButton.setVisibility(View.GONE);
		}
		
		flashAvailable = hasFlashFeature();
		
		if (!flashAvailable) {
			// lightImage is created by initPopupMenu, so initPopupMenu must run before this line.
			lightImage.setVisibility(View.GONE);
		}
		
		progressView.setReachMinTimeListener(new ReachMinTimeListener() {
			@Override
			public void onReachMinTime() {
				nextButton.setVisibility(View.VISIBLE);
			}
		});
	}

	
	final void startPreview() throws Exception {
		// Make sure camera device is opened.
		Log.v(TAG, "startPreview");
		
		if (camera == null) {
			if (cameraCount == 1)
				camera = CameraHolder.getInstance().openDefault();
			else
				camera = CameraHolder.getInstance().open(currentCameraId);
		}

		// A running preview is stopped before its parameters and display are reconfigured.
		if (previewRunning) {
			camera.stopPreview();
			previewRunning = false;
		}
		// 配置预览方向
		displayOrientation = VideoRecordUtil.setCameraDisplayOrientation(this, currentCameraId, camera);
		configureCameraParameters();

		if (surfaceHolder != null) {
			bindPreviewDisplay(surfaceHolder);
			try {
				camera.startPreview();
				previewRunning = true;
			} catch (Throwable ex) {
				closeCamera();
				throw new RuntimeException("startPreview failed", ex);
			}
		}
	}
	

	private void configureCameraParameters() {
		cameraParameters = camera.getParameters();
		// The profile's frame size is the fallback when the camera lists no video sizes or none of
		// them match.
		previewWidth = camcorderProfile.videoFrameWidth;
		previewHeight = camcorderProfile.videoFrameHeight;

		// Use the first size of PREVIEW_SIZES that the camera supports.
		List<Camera.Size> sizes = VideoRecordUtil.getSupportedVideoSizes(cameraParameters);
		if (sizes != null) {
			boolean sizeFound = false;
			// PREVIEW_SIZES is walked in declaration order, so 640x480 wins over 720x480, 320x480
			// and 1280x720 when several are supported.
			for (int[] size : PREVIEW_SIZES) {
				for (int i = 0; i < sizes.size(); ++i) {
					Camera.Size s = sizes.get(i);
					if (s.width == size[0] && s.height == size[1]) {
						previewWidth = s.width;
						previewHeight = s.height;
						sizeFound = true;
						break;
					}
				}
				if (sizeFound) {
					break;
				}
			}
		}
		/* 设置分辨率 */
		cameraParameters.setPreviewSize(previewWidth, previewHeight);
		cameraParameters.setPreviewFrameRate(camcorderProfile.videoFrameRate);
		if (currentCameraId == frontCameraId)
			cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		camera.setParameters(cameraParameters);

		// Parameters are read back after being set so that focus-area support reflects what the
		// camera accepted.
		cameraParameters = camera.getParameters();
		focusAreaSupported = (cameraParameters.getMaxNumFocusAreas() > 0);
	}


	private void bindPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (Throwable ex) {
			closeCamera();
			throw new RuntimeException("setPreviewDisplay failed", ex);
		}
	}

	
	@TargetApi(10)
	private void initializeRecorder() {
		Log.v(TAG, "initializeRecorder");
		if (camera == null)
			return;

		if (surfaceHolder == null) {
			Log.v(TAG, "Surface holder is null. Wait for surface changed.");
			return;
		}

		// The recorder is reused and reset when it exists, so repeated calls do not create a
		// second MediaRecorder.
		if (mediaRecorder == null)
			mediaRecorder = new MediaRecorder();
		else
			mediaRecorder.reset();
		Camera.CameraInfo info = CameraHolder.getInstance()
				.getCameraInfos()[currentCameraId];

		// enableShutterSound exists only from API 17, and is used only when the camera info says
		// the sound can be disabled.
		if (Build.VERSION.SDK_INT >= 17 && info.canDisableShutterSound)
			camera.enableShutterSound(false);

		// The camera must be unlocked before MediaRecorder can take it. resetMediaRecorder and
		// releaseMediaRecorder lock it again afterwards.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		
		// MediaRecorder requires this order: sources, then output format, then encoders and their
		// settings, then output file, then prepare. Calls out of order throw
		// IllegalStateException.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// The rotation hint is fixed per lens: 270 for a front-facing camera, 90 otherwise.
		// deviceOrientation is not used here.
		mediaRotation = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			mediaRotation = 270;
		else
			mediaRotation = 90;
		mediaRecorder.setOrientationHint(mediaRotation); // 设置输出视频的角度

		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);  // 输出格式
		
		// A profile codec value of 3 is replaced by H264. Every other value is passed through
		// unchanged.
		if (camcorderProfile.videoCodec == 3) {
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);  // 视频编码器
		} else {
			mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
		}

		// The video bitrate never drops below 1,050,000 bps. A profile bitrate of 800,000 becomes
		// 1,050,000; 2,000,000 is kept. saveRecordInfo stores the same value.
		mediaRecorder.setVideoEncodingBitRate(Math.max(1050 * 1000, camcorderProfile.videoBitRate)); // 比特率
		mediaRecorder.setAudioChannels(1);
		mediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate); // 采样率
		mediaRecorder.setAudioEncoder(camcorderProfile.audioCodec); // 音频编码器
		mediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate); // 音频bit率

		Log.d("=============", "setVideoEncoder, = " + camcorderProfile.videoCodec + ", setVideoEncodingBitRate= " + camcorderProfile.videoBitRate);
		Log.d("=============", "setAudioEncoder, = " + camcorderProfile.audioCodec + ", setAudioEncodingBitRate= " + camcorderProfile.audioBitRate
				+ ", setAudioSamplingRate=" + camcorderProfile.audioSampleRate);
		
		Log.d("=============", "initrecorder, set w= " + previewWidth + ", h= " + previewHeight);
		mediaRecorder.setVideoSize(previewWidth, previewHeight); // 分辨率
		mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate); // 帧率

		/* 剩余录制时间计划 */
		int maxVideoDurationInMs = 15000;

		// The time left is 15000 ms minus the total length of the recorded clips. Clips of 6000
		// and 5500 leave 3500 ms. A failed metadata read stops the loop, so only clips read before
		// it are subtracted.
		if (clipList != null && !clipList.isEmpty()) {
			int durationLeft = maxVideoDurationInMs;
			if (Build.VERSION.SDK_INT >= 10) {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				int duration = 0;
				try {
					for (String[] info2 : clipList) {
						mmr.setDataSource(info2[0]);
						duration += Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					}
				} catch (IllegalArgumentException ex) {
				} catch (RuntimeException ex) {
				} finally {
					try {
						mmr.release();
					} catch (Exception ex) {
					}
				}
				// Clips read before a failure still count.
				durationLeft -= duration;
			}
			
			// The new clip always gets at least 2000 ms. Clips totalling 14000 would leave 1000,
			// and that is raised to 2000.
			if (durationLeft <= 2000) {
				maxVideoDurationInMs = 2000;
			} else {
				maxVideoDurationInMs = durationLeft;
			}
			try {
				mediaRecorder.setMaxDuration(maxVideoDurationInMs);
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		} else {
			mediaRecorder.setMaxDuration(maxVideoDurationInMs);
		}

		// With a storage problem this returns before setOutputFile and prepare, leaving the
		// recorder configured but unprepared.
		if (storageStatus != 0) {
			Log.v(TAG, "Storage issue, ignore the prepare request");
			return;
		} else {
			// 设置文件路径
			currentVideoPath = nextClipPath();

			mediaRecorder.setOutputFile(currentVideoPath);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

			// Keeps 5 MiB (5 * 1024 * 1024) free. If getAvailableStorageBytes returns -1 or -2,
			// the limit passed on is negative. Any exception from setMaxFileSize is ignored.
			long fileSizeLeft = getAvailableStorageBytes()
					- 5242880L;
			try {
				mediaRecorder.setMaxFileSize(fileSizeLeft);
			} catch (RuntimeException exception) {
				// ignore
			}
		}

		// On prepare failure the recorder is released and the camera relocked before the
		// RuntimeException reaches the caller.
		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare failed for " + currentVideoPath, e);
			releaseMediaRecorder();
			throw new RuntimeException(e);
		}
		// Listeners are attached only after prepare succeeds. stopVideoRecording removes them
		// again.
		mediaRecorder.setOnErrorListener(this); // 错误监听
		mediaRecorder.setOnInfoListener(this);  // 信息监听
	}


	final void startVideoRecording() {
		Log.v(TAG, "startVideoRecording");
		updateStorageState(true);
		if (storageStatus != 0) {
			Log.e(TAG, "Storage issue, ignore the start request");
			return;
		}
		
		try {
			initializeRecorder();
		} catch (RuntimeException e) {
			Log.e(TAG, "Fail to initialize media recorder", e);
			releaseMediaRecorder();
			return;
		}
		
		if (mediaRecorder == null) {
			Log.e(TAG, "Fail to initialize media recorder");
			return;
		}
		
		VideoUtil.pauseMusicPlayback();

		notifyRecordingToggled();
		
		try {
			mediaRecorder.start(); // Recording is now started
			progressView.setState(State.START);
			resetDeleteMode();
			disableControls();
		} catch (RuntimeException e) {
			Log.e(TAG, "Could not start media recorder. ", e);
			releaseMediaRecorder();
			return;
		}
		
		notifyRecordingChanged();
		recording = true;
	}
	

	private void stopVideoRecording() {
		progressView.setState(State.PAUSE);
		// Note that stopVideoRecording() may be called multiple times.
		Log.v(TAG, "stopVideoRecording");
		if (recording) {
			boolean fail = false;
			// Callbacks are detached before stop so that onInfo or onError cannot re-enter
			// stopVideoRecording while it runs.
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setOnInfoListener(null);			
			
			mediaRecorder.setPreviewDisplay(null);

			notifyRecordingToggled();
			
			// stop throws when the clip holds no usable data, for example a press released right
			// after start. The file and its progress segment are then dropped.
			try {
				mediaRecorder.stop(); // Will save file and free up resources
			} catch (RuntimeException exception) {
				Log.e(TAG, "stop fail: " + exception.getMessage());
				fail = true;
				deleteFileAsync(currentVideoPath);
				progressView.deleteLastSegment();
				WinToast.show(this, "录制的片段太短");
			}
			notifyRecordingChanged();
			recording = false;
			if (!fail) {
				if (clipList == null) {
					clipList = new LinkedList<String[]>();
				}
				if (!TextUtils.isEmpty(currentVideoPath)) {
					// Each entry is {recorded clip path, processed path}. The second slot stays
					// null until the listener in cutClips fills it.
					clipList.add(new String[] {currentVideoPath, null});
				}
			}
			
			enableControls();
		}

		// Runs even when not recording, so this method can be called repeatedly and always leaves
		// the recorder null and the camera locked.
		resetMediaRecorder();
	}

	private void resetMediaRecorder() {
		Log.v(TAG, "reset media recorder.");
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			camera.lock();
		}
	}
	
	private void releaseMediaRecorder() {
		Log.v(TAG, "Releasing media recorder.");
		
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			camera.lock();
		}
	}
	

	final void closeCamera() {
		Log.v(TAG, "closeCamera");
		if (camera == null) {
			Log.d(TAG, "already stopped.");
			return;
		}

		camera.lock();
		CameraHolder.getInstance().release();
		camera = null;
		previewRunning = false;
	}


	final boolean openCameraAndPreview() {
		boolean success = true;
		try {
			startPreview();
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}

	
	@TargetApi(11)
	final void chooseCamcorderProfile() {
		// Uses 480P when the camera has it, otherwise LOW. Below API 11 it always uses LOW. If
		// neither profile exists, the previous profile is kept, which is null on the first call.
		if (Build.VERSION.SDK_INT >= 11) {
			if (CamcorderProfile.hasProfile(currentCameraId, CamcorderProfile.QUALITY_480P)) {
				camcorderProfile = CamcorderProfile.get(currentCameraId,
						CamcorderProfile.QUALITY_480P);
			} else if (CamcorderProfile.hasProfile(currentCameraId,  
          CamcorderProfile.QUALITY_LOW)) { 
          camcorderProfile = CamcorderProfile.get(currentCameraId,  
                  CamcorderProfile.QUALITY_LOW); 
      }
		} else {
			camcorderProfile = CamcorderProfile.get(currentCameraId,
					CamcorderProfile.QUALITY_LOW);
		}
	}

	
	private static long getAvailableStorageBytes() {
		// Returns -1 when the shared storage is not available and -2 when reading it throws.
		long bytesAvailable = -1; // unit is byte
		try {
			boolean sdCardExist = VideoRecordUtil
					.isStorageAvailable(true);
			if (sdCardExist) {
				String storageDirectory = Environment.getExternalStorageDirectory()
						.toString();
				StatFs stat = new StatFs(storageDirectory);
				// Both factors are widened to long first. For example, 2,000,000 blocks of 4096
				// bytes is 8,192,000,000, which does not fit in an int.
				bytesAvailable = ((long) stat.getAvailableBlocks() *
						(long) stat.getBlockSize());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Fail to access sdcard", ex);
			return -2;
		}

		return (bytesAvailable);
	}


	@SuppressWarnings("unused")
	private void updateStorageState(boolean writeAccess) {
		storageStatus = VideoRecordUtil.getStorageStatus(writeAccess);
		showStorageError();
	}


	private void showStorageError() {
		String errorMessage = null;

		// Status 0 means usable storage. 1 to 3 each show a message, and any nonzero status blocks
		// recording.
		switch (storageStatus) {
		case 1:
			errorMessage = "共享存储设备空间不足";
			break;
		case 2:
			errorMessage = "请先装载 USB存储设备";
			break;
		case 3:
			errorMessage = "访问 USB存储设备失败";
			break;
		default:
			break;
		}
		
		if (!TextUtils.isEmpty(errorMessage)) {
			WinToast.show(this, errorMessage);
		}
	}

	
	private void setPreviewLayout(int width, int height, int screenWidth) {
		if (previewView != null)
			previewView.setPreviewSize(width, height, screenWidth);
	}


	@SuppressWarnings("unused")
	final void updatePreviewLayout() {
		if (camcorderProfile == null) {
			return;
		}
		// At 90 or 270 degrees the sides are swapped, so a 640x480 preview is laid out as 480x640.
		if (displayOrientation == 90 || displayOrientation == 270)
			setPreviewLayout(previewHeight, previewWidth, screenWidth);
		else
			setPreviewLayout(previewWidth, previewHeight, screenWidth);
	}

	
	final void openBeautifyPage() {
		Intent i = new Intent(this, VideoBeautifyActivity.class);
		i.putExtra("path", currentVideoPath);
		i.putExtra("topic_ids", topicIds);
		startActivityForResult(i, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from openBeautifyPage. Only a successful return deletes the current
		// video and closes this screen.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			resultPath = data != null ? data.getStringExtra("path") : null;
			if (!TextUtils.isEmpty(currentVideoPath)) {
				File file = new File(currentVideoPath);
				if (file.exists()) {
					deleteFileAsync(currentVideoPath);
				}
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void startMerge() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		
		if (clipList == null) {
			Log.e(TAG, "recordfile error!");
		} else {
			// Processing and merging run off the UI thread. Results come back through handler
			// messages 4, 5 and 11.
			new Thread(new Runnable() {
				@Override
				public void run() {
					cutClips();
					mergeMovies(clipList, false);
				}
			}).start();
		}
	}

	
	@SuppressLint("UseSparseArrays")
	final void cutClips() {
		for (int i = 0; i < clipList.size(); i++) {
			final int index = i;
			String path = clipList.get(i)[0];
			if (TextUtils.isEmpty(path))
				continue;
			VideoUtils.cutMovie(this, path, path, true, new VideoUtils.CutMovieListener() {
				@Override
				public void onCutFinished(String savePath) {
					if (!TextUtils.isEmpty(savePath)) {
						// The captured index ties each result to its own clip entry.
						clipList.get(index)[1] = savePath;
					} else {
						handler.sendEmptyMessage(5);
					}
				}
			});
		}
	}

	
	final void enableNextButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nextButton.setEnabled(true);
			}
		});
	}
	
	
	private void mergeMovies(LinkedList<String[]> list, final boolean saveDraft) {
		if (list == null || list.size() == 0) {
			enableNextButton();
			return;
		}

		// A single clip with an empty file counts as invalid. It is deleted on the UI thread and
		// the screen is reset through message 3.
		if (list.size() == 1) {
			File file = new File(list.get(0)[0]);
			if (file == null || file.length() == 0) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deleteLastClip(); // 删除视频
					}
				});
				
				WinToast.show(this, "无效视频,请检查系统设置");
				activityPaused = false;
				handler.sendEmptyMessageDelayed(3, 500);
				enableNextButton();
				return;
			}
		}

		Log.v(TAG, "merge movies..");
		
		LinkedList<String> pathList = new LinkedList<String>();
		for (int i = 0; i < clipList.size(); i++) {
			String path = clipList.get(i)[1];
			if (!TextUtils.isEmpty(path))
				pathList.add(path);
		}

		VideoUtils.mergeMovies(pathList, newMergedPath(),
				new VideoUtils.MergeMoviesListener() {
					@Override
					public void onMergeFinished(String mergedFilePath,
							boolean success) {
						// arg1 is 1 on success and 0 on failure. Message 11 handles drafts and
						// message 4 handles the normal flow.
						int result = 0;
						if (success) {
							currentVideoPath = mergedFilePath;
							result = 1;
						}

						if (saveDraft) {
							deleteClipFiles();
							Message msg = Message.obtain(handler, 11, result,0);
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain(handler, 4, result,0);
							handler.sendMessage(msg);
						}
						enableNextButton();
					}
				}
		);
	}
	

	final void deleteClipFiles() {
		final LinkedList<String[]> clips = clipList;
		clipList = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (clips == null || clips.size() == 0)
					return;
				
				for (int i = 0; i < clips.size(); i++) {
					String originalClipPath = clips.get(i)[0];
					String cutClipPath = clips.get(i)[1];
					if (!TextUtils.isEmpty(originalClipPath)) {
						VideoRecordUtil.deleteVideo(originalClipPath);
						removeEmptyParent(originalClipPath);
					}

					if (!TextUtils.isEmpty(cutClipPath)) {
						VideoRecordUtil.deleteVideo(cutClipPath);
						removeEmptyParent(cutClipPath);
					}
				}

				clips.clear();
			}
		}).start();
	}

	
	private void removeEmptyParent(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file == null)
			return;

		File parent = file.getParentFile();
		if (parent != null && !parent.isFile()) {
			String[] list = parent.list();
			if (list == null || list.length != 0)
				return;
			// Removing the now-empty clip folder forces nextClipPath to create a fresh one for the
			// next recording.
			if (parent.delete()) {
				needNewFolder = true;
			} else {
				Log.e(TAG, "delete parent error.." + path);
			}
		}
	}
	

	private void deleteFileAsync(final String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				VideoRecordUtil.deleteVideo(path);
			}
		}).start();
	}


	private String newMergedPath() {
		long now = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		sb.append(getVideoDir());
		sb.append("/");
		sb.append(VideoRecordUtil.formatVideoName(now));
		sb.append(".mp4");
		return sb.toString();
	}
	

	public String getVideoDir() {
		File file = new File(storageDir, "video");
		if (!file.exists()) {
			file.mkdirs();
		}
		// The .nomedia marker keeps the media scanner from indexing these working files.
		File nomedia = new File(file, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file.toString();
	}
	
	
	// Creates a directory for each recorded video.
	private String nextClipPath() {
		// Each recording session gets its own folder. A previous folder is removed only if it is
		// empty.
		if (needNewFolder) {
			if (!TextUtils.isEmpty(clipFolderPath)) {
				File file = new File(clipFolderPath);
				if (file.exists() && file.isDirectory()) {
					File[] listFiles = file.listFiles();
					if (listFiles == null || listFiles.length == 0) {
						file.delete();
					}
				}
			}
			clipFolderPath = createClipDir();
			// Clips listed so far belong to the previous folder, so the list is dropped along with
			// it.
			if (clipList != null && clipList.size() != 0) {
				clipList.clear();
				clipList = null;
			}
			needNewFolder = false;
		}

		long now = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		sb.append(clipFolderPath);
		sb.append("/clip-");
		sb.append(VideoRecordUtil.formatVideoName(now));
		sb.append(now % 1000);
		sb.append(".mp4");
		return sb.toString();
	} 


	private String createClipDir() {
		long now = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		sb.append(getVideoDir());
		sb.append("/");
		sb.append(VideoRecordUtil.formatVideoName(now));
		sb.append("/");
		File file = new File(sb.toString());
		// A plain file at this path is replaced by a directory of the same name.
		if (!file.exists()) {
			file.mkdir();
		} else if (file.isFile()) {
			file.delete();
			file.mkdir();
		}
		return sb.toString();
	}
	

	private void showDiscardDialog() {
		new GAlertDialog.Builder(this)
		.setMessage("是否确认放弃该视频?")
		.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				userCancelled = true;
				deleteClipFiles();
				dialog.dismiss();
				finish();
			}
		}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	
	final void resetFocusView() {
		if (focusView.isSupported(this)) {
			focusView.hide(this);
			focusView.reset();
		}
	}
	
	
	private void showGuideStep1() {
		if (focusView.isSupported(this)) {
			focusView.setGuideStep(GUIDESTEP.STEP1);
		}
	}


	private void advanceGuideStep2() {
		// Pressing record moves the guide from step 1 or step 3 to step 2. Releasing moves step 2
		// to step 3.
		if (focusView.isSupported(this) && (focusView.getGuideStep() == GUIDESTEP.STEP1 || focusView
				.getGuideStep() == GUIDESTEP.STEP3)) {
			focusView.setGuideStep(GUIDESTEP.STEP2);
		}
	}
	
	
	private void advanceGuideStep3() {
		if (focusView.isSupported(this) && focusView.getGuideStep() == GUIDESTEP.STEP2) {
			focusView.setGuideStep(GUIDESTEP.STEP3);
		}
	}
	

	private void layoutSwitchButton() {
		if (focusView.isSupported(this) && progressView.isReachedMinTime()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switchCameraButton
					.getLayoutParams();

		}
	}

	
	private void updateFocusProgress() {
		if (focusView.isSupported(this)) {
			progressView.isReachedMinTime();
		}
	}
	

	private boolean updateButtonVisibility() {
		boolean result = false;
		if (!progressView.isSegmentsEmpty()) {
			backDeleteButton.setVisibility(View.VISIBLE);
		}
		if (progressView.isReachedMinTime()) {
			nextButton.setVisibility(View.VISIBLE);
			result = true;
		} else {
			nextButton.setVisibility(View.INVISIBLE);
		}
		
		return result;
	}
	

	private boolean isMinTimeReached() {
		return progressView.isReachedMinTime();
	}

	
	private void updateBackDeleteVisibility() {
		if (clipList != null && clipList.size() > 0) {
			backDeleteButton.setVisibility(View.VISIBLE);
		} else {
			backDeleteButton.setVisibility(View.INVISIBLE);
		}
	}
	
	
	private void updateSwitchVisibility() {
		if (switchCameraButton != null) {
			if (cameraCount > 1) {
				switchCameraButton.setVisibility(View.VISIBLE);
				switchCameraButton.setEnabled(true);
			} else {
				switchCameraButton.setVisibility(View.GONE);
			}
		}
	}

	
	private void disableControls() {
		cancelButton.setEnabled(false);
		switchCameraButton.setEnabled(false);
		menuButton.setEnabled(false);


	}
	
	private void enableControls() {
		cancelButton.setEnabled(true);
		updateSwitchVisibility();
		menuButton.setEnabled(true);
		isMinTimeReached();
		updateButtonVisibility();
		updateBackDeleteVisibility();
		layoutSwitchButton();
	}


	/**
	 * Returns true only when it stopped a running countdown. onTouch relies on this so that a
	 * press that cancels the countdown does not also start recording.
	 */
	final boolean toggleCountDown() {
		boolean cancelled = false;
		if (countDownAnimation != null) {
			if (!countDownAnimation.isFinished()) {
				countDownAnimation.stop();
				cancelled = true;
				setDelayOffIcon();
			} else {
				setDelayOffIcon();
			}
		}
		
		return cancelled;
	}
	

	private void cancelCountDown() {
		// Starts the countdown only when none is running, so a second tap does not restart it.
		if (countDownAnimation != null && countDownAnimation.isFinished()) {
			setDelayOnIcon();
			countDownAnimation.start();
		}
	}

	
	final void resetDeleteMode() {
		if (deleteMode) {
			deleteMode = false;
			progressView.setShowDeleteMark(false);
			backDeleteButton.setBackgroundResource(cn.lanrabex.social.R.drawable.btn_video_record_back_delete);
		}
	}


	@SuppressWarnings("unused")
	private boolean enterDeleteMode() {
		// Returns false when delete mode is already on. onClick uses this so the first tap marks
		// the last segment and the second deletes it.
		boolean result = true;
		if (!deleteMode) {
			deleteMode = true;
			progressView.setShowDeleteMark(true);
			backDeleteButton.setBackgroundResource(cn.lanrabex.social.R.drawable.btn_video_record_delete);
		} else {
			result = false;
		}
		
		return result;
	}
	

	final void deleteLastClip() {
		deleteMode = false;
		progressView.setShowDeleteMark(false);
		backDeleteButton.setBackgroundResource(cn.lanrabex.social.R.drawable.btn_video_record_back_delete);

		progressView.deleteLastSegment();
		if (clipList != null && clipList.size() != 0) {
			String[] clip = clipList.removeLast();
			String originalClipPath = clip[0];
			String cutClipPath = clip[1];
			if (!TextUtils.isEmpty(originalClipPath)) {
				deleteFileAsync(originalClipPath);
			}
			
			if (!TextUtils.isEmpty(cutClipPath)) {
				deleteFileAsync(cutClipPath);
			}
		}

		updateBackDeleteVisibility();
		updateButtonVisibility();
		isMinTimeReached();
		updateFocusProgress();
	}
	
	
	private void toggleGrid() {
		if (!focusView.isGridEnabled()) {
			focusView.setGridEnabled(true);
			setGridOnIcon();
		} else {
			focusView.setGridEnabled(false);
			setGridOffIcon();
		}
	}
	
	
	@SuppressWarnings("deprecation")
	private void toggleFlash() {
		if ((camera != null) && hasFlashFeature()) {
			Camera.Parameters parameters = camera.getParameters();
			if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters
					.getFlashMode())) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				setFlashOffIcon();
			} else {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				setFlashOnIcon();
			}
			camera.setParameters(parameters);
		}
	}
	
	
	@SuppressWarnings("deprecation")
	final void refreshFlashButton() {
		if ((camera != null) && hasFlashFeature()) {
			if (currentCameraId == rearCameraId) {
				lightImage.setEnabled(false);
			} else {
				lightImage.setEnabled(true);
				Camera.Parameters parameters = camera.getParameters();
				if (parameters != null) {
					if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters
							.getFlashMode())) {
						setFlashOnIcon();
					} else {
						setFlashOffIcon();
					}
				}
			}
		}
	}
	
	
	private boolean hasFlashFeature() {
		boolean result = false;
		FeatureInfo[] list = getPackageManager()
				.getSystemAvailableFeatures();
		if (list != null) {
			for (FeatureInfo featureInfo : list) {
				if (PackageManager.FEATURE_CAMERA_FLASH
						.equals(featureInfo.name)) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Switches between the two cameras.
	 */
	final void switchCamera() {	
		// An id matching neither camera leaves currentCameraId unchanged.
		if (currentCameraId == rearCameraId) {
			currentCameraId = frontCameraId;
			lightImage.setEnabled(true);
		} else if (currentCameraId == frontCameraId) {
			currentCameraId = rearCameraId;
		}
		
		// Profiles are per camera id, so the profile is chosen again before the camera is
		// reopened.
		chooseCamcorderProfile();
		openCameraAndPreview();
		updatePreviewLayout();
		handler.sendEmptyMessageDelayed(9, 300);
	}

	/**
	 * Focuses on the center of the focus view.
	 */
	final void triggerAutoFocus() {
		// focusReady blocks further focus requests until message 10 re-arms it one second later.
		if (focusAreaSupported && !recording && focusReady && focusView != null) {
			if (focusView.getWidth() > 0) {
				focusReady = false;
				
				int previewWidth = focusView.getWidth();
				Rect focusArea = computeFocusRect(previewWidth / 2,previewWidth / 2);
				if (focusArea != null) {
					focusView.setFocusArea(true, focusArea);
				}
			}
		}
	}


	private Rect computeFocusRect(float x, float y) {
		int focusWidth = 120;
		int focusHeight = 120;
		int previewWidth = previewView.getWidth();
		int previewHeight = previewView.getHeight();
		
		int left;
		// Keeps the 120-pixel focus window inside the view. A touch at x = 30 gives left = 0; a
		// touch within 60 pixels of the right edge gives left = previewWidth - 120.
		if (x - (focusWidth / 2) <= 0) {
			left = 0;
		} else if (x + (focusWidth / 2) >= previewWidth) {
			left = previewWidth - focusWidth;
		} else {
			left = (int) (x - (focusWidth / 2));
		}

		int top;
		if (y - (focusHeight / 2) <= 0) {
			top = 0;
		} else if (y + (focusHeight / 2) >= previewHeight) {
			top = previewHeight - focusHeight;
		} else {
			top = (int) (y - (focusHeight / 2));
		}
		
		Rect rect = new Rect(left, top, left + focusWidth, top + focusHeight);
		Rect focusArea;
		Rect meterArea;
		// Map view coordinates to the camera's -1000..1000 area space.
		Rect temp = new Rect(rect.left * 2000 / previewWidth - 1000,
				rect.top * 2000 / previewHeight - 1000,
				rect.right * 2000 / previewWidth - 1000,
				rect.bottom * 2000 / previewHeight - 1000);

		// Integer math with a 1080-wide preview maps a left edge of 480 to 480*2000/1080 - 1000 =
		// -112. Focus and metering use the same camera-space rectangle.
		focusArea = temp;
		meterArea = focusArea;
		try {
			List<Camera.Area> focusList = new ArrayList<Camera.Area>();
			Camera.Area focusAreaTemp = new Camera.Area(focusArea, 1000);
			focusList.add(focusAreaTemp);

			List<Camera.Area> meterList = new ArrayList<Camera.Area>();
			Camera.Area meterAreaTemp = new Camera.Area(meterArea, 1000);
			meterList.add(meterAreaTemp);

			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusAreas(focusList);
			parameters.setMeteringAreas(meterList);

			camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the caller gets null and skips drawing the focus marker. On success
			// it gets the view-space rectangle, not the camera-space one.
			rect = null;
		}

		return rect;
	}
	
	
	final void saveRecordInfo() {
		File videoFile = new File(currentVideoPath);
		String name = videoFile.getName();
		
	    saveString(name, "Videopath", currentVideoPath);
	    saveInt(name, "Bitrate",Math.max(1050 * 1000,camcorderProfile.videoBitRate));
	    saveInt(name, "Pixelh",previewHeight);
	    saveInt(name, "Pixelw",previewWidth);
	    saveLong(name, "Recordtime",videoFile.lastModified());
	    saveLong(name, "Lastmodifytime",System.currentTimeMillis());
	    saveLong(name, "Recordtime",System.currentTimeMillis());
	}

	
	final String renameToDraft(String path) {
		String result = null;
		if (TextUtils.isEmpty(path))
			return result;
		if (!path.contains("/"))
			return result;
		File file = new File(path);
		if (file != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(getDraftDir());
			sb.append("/");
			sb.append(path.substring(path.lastIndexOf('/'), path.length()));
			file.renameTo(new File(sb.toString()));
			result = sb.toString();
		}
		
		return result;
	}
	
	
	public String getDraftDir() {
		File file = new File(storageDir, "draf");
		if (!file.exists()) {
			file.mkdirs();
		}
		File nomedia = new File(file, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file.toString();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		progressView.setState(State.PAUSE);
		
	    // The countdown is stopped so it cannot start a recording while the activity is paused.
	    toggleCountDown();
		activityPaused = true;
		
		// If we are in an active recording
		if (recording) {
			// Stopping releases the recorder and relocks the camera before the camera itself is
			// released below.
			stopVideoRecording();
		}
		closeCamera();
		
		orientationListener.disable();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (progressView != null) {
			progressView.startRedrawing();
		}
		updateButtonVisibility();
		updateBackDeleteVisibility();
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		if (progressView != null) {
			progressView.stopRedrawing();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
		
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		if (progressView != null) {
			progressView.setState(State.PAUSE);
		}
		// Clip files are deleted whenever the activity is destroyed. A finished video must be
		// moved or merged away before this point.
		deleteClipFiles();
		// mediarecord绝对不能泄漏，否则相机将无法打开
		releaseMediaRecorder();
	}
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null) {
			Log.d(TAG, "holder.getSurface() == null");
			return;
		}
		
		// The holder is stored even while paused, so a later resume can bind the preview to it.
		surfaceHolder = holder;
		
		if (activityPaused || camera == null) {
			return;
		}
		// A surface that is still being created only needs binding. Any later change restarts the
		// preview and stops an active recording.
		if (holder.isCreating()) {
			// Set preview display if the surface is being created.
			bindPreviewDisplay(holder);
			updatePreviewLayout();
		} else {
			// The surface changed, so restart the preview.
			stopVideoRecording();
			boolean success = openCameraAndPreview();
			
			// 调整闪光灯UI
			refreshFlashButton();

			if (success) {
				updatePreviewLayout();
			}
		}
	}
	
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With no holder, initializeRecorder returns early and no recording can start.
		surfaceHolder = null;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_record_cancel:
			if (activityPaused)
				return;
			if (recording) {
				stopVideoRecording();
			}
			
			if (clipList != null && clipList.size() > 0) {
				showDiscardDialog();
			} else {
				userCancelled = true;
				finish();
			}
			return;
		case R.id.video_menu:
			showPopupMenu();
			break;
		case R.id.video_record_camera_change:
			// Camera switching goes through message 7, so it runs after this click has returned.
			Message msg = handler.obtainMessage(7);
			handler.sendMessage(msg);
			break;
		case R.id.video_record_back_delete:
			if (!enterDeleteMode()) {
				deleteLastClip();
			}
			break;
		case R.id.video_record_next: // 下一步按钮
			nextButton.setEnabled(false);
			progressView.setState(State.PAUSE);
			startMerge();
			break;	
		case R.id.video_grid:
			dismissPopupMenu();
			toggleGrid();
			break;
		case R.id.video_light:
			toggleFlash();
			dismissPopupMenu();
			break;
		case R.id.video_delay:
			cancelCountDown();
			dismissPopupMenu();
			break;
			default:
				break;
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are consumed and ignored until message 2 sets touchEnabled, 300 ms after
		// onCreate.
		if (touchEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (v.getId() == R.id.video_record_btn) {
					Log.e("======ontouch=======", "up time" + System.currentTimeMillis());
					Log.e("======ontouch=======", "time use " + (System.currentTimeMillis() - lastTouchTime));
					if (focusView.isFocusing()) {
						focusView.cancelFocus();
					}
					Log.e("======ontouch=======", "down time" + lastTouchTime);
					recordButton.setBackgroundResource(R.drawable.record_short_down);
					// One press toggles recording. Releasing the button stops any recording that
					// is running.
					if (!toggleCountDown()) {
						if (!recording) {
							advanceGuideStep2(); // 更新状态
							startVideoRecording();
						} else {
							stopVideoRecording();
						}
					}
				} else if (v.getId() == R.id.video_focus_view) {
					focusView.setTouchY(event.getY());
					
					if (focusAreaSupported && !recording && focusReady) {
						focusReady = false;
						Rect focusArea = computeFocusRect(event.getX(), event.getY());
						if (focusArea != null) {
							focusView.setFocusArea(true, focusArea);
						}
						handler.sendEmptyMessageDelayed(10, 1000);
					}

					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (v.getId() == R.id.video_record_btn) {
					lastTouchTime = System.currentTimeMillis();
					recordButton.setBackgroundResource(R.drawable.record_short_up);
					if (recording) {
						stopVideoRecording();
						advanceGuideStep3();
					}
				} else if (v.getId() == R.id.video_focus_view && !recording) {
					// A vertical drag of at least 100 pixels on the focus view switches the
					// camera, but only while not recording.
					if (Math.abs(event.getY() - focusView.getTouchStartY()) >= 100) {
						focusView.resetTouch();
						handler.sendEmptyMessage(7);
					}
				}
				break;
			}

			// Any other handled touch returns the activity's own onTouchEvent result.
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (activityPaused) {
				return true;
			}
			
			if (recording) {
				stopVideoRecording();
				if (clipList != null && clipList.size() > 0) {
					showDiscardDialog();
					return true;
				}
				userCancelled = true;
				finish();
			} else {
				if (clipList != null && clipList.size() > 0) {
					showDiscardDialog();
					return true;
				}
				userCancelled = true;
				finish();
			}
		}


		return super.onKeyDown(keyCode, event);
	}
	

	class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// The orientation is not updated while recording.
			if (recording) {
				return;
			}
			
			if (orientation <= ORIENTATION_UNKNOWN) {
				deviceOrientation = ORIENTATION_UNKNOWN;

			} else {
				// Rounds to the nearest multiple of 90 by adding half a quarter turn first. For
				// example, 44 gives 0, 46 gives 90, and 350 gives 360 rather than 0.
				int curResolution = (orientation + 45) / 90 * 90;
				deviceOrientation = curResolution;
			}
		}
	}


	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.d("MediaRecorder onInfo", "what= " + what);
		// Reaching the time limit stops the clip and starts merging automatically.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			if (recording) {
				stopVideoRecording();
				progressView.setState(State.PAUSE);
				startMerge();
			}
		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			if (recording) {
				stopVideoRecording();
				// Hitting the size limit before the minimum time is a failure and closes the
				// screen. Otherwise the user can still continue.
				if (!progressView.isReachedMinTime()) {
					closeCamera();
					WinToast.show(this, "录制视频失败");
					finish();
				} else {
					nextButton.setEnabled(true);
					WinToast.show(this, "录制文件大小超过最大限度");
				}
			}
		}
	}

	
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Both error kinds stop the clip. The screen closes only when the recorded time is below
		// the minimum.
		if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
			stopVideoRecording();
			updateStorageState(true);
			boolean isOk = updateButtonVisibility();
			if (!isOk) {
				closeCamera();
				WinToast.show(this, "录制视频失败");
				finish();
			}
		} else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
			stopVideoRecording();
			boolean isOk = updateButtonVisibility();
			if (!isOk) {
				closeCamera();
				WinToast.show(this, "录制视频失败");
				finish();
			}
		}
	}


	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}
	

	private void initPopupMenu() {
		if (menuPopup == null) {
			View popview = LayoutInflater.from(this).inflate(
					R.layout.video_record_popmenu, null);
			// Measuring with UNSPECIFIED gives the popup its natural width.
			int width = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
			int height = View.MeasureSpec
					.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			popview.measure(width, height);
			menuPopup = new PopupWindow(popview);
			menuPopup.setFocusable(true);
			menuPopup.setWidth(popview.getMeasuredWidth());
			menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			menuPopup.setBackgroundDrawable(new ColorDrawable(0));

			menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
				}
			});
			menuPopup.setOutsideTouchable(true);
			gridImage = (ImageView) popview.findViewById(R.id.video_grid);
			lightImage = (ImageView) popview.findViewById(R.id.video_light);
			delayImage = (ImageView) popview.findViewById(R.id.video_delay);

			gridImage.setOnClickListener(this);
			lightImage.setOnClickListener(this);
			delayImage.setOnClickListener(this);
		}
	}


	private void showPopupMenu() {
		if (menuPopup != null) {
			int menuWidth = menuPopup.getWidth();
			int buttonWidth = menuButton.getWidth();
			// Centres the menu under the button: a 300-wide menu under a 100-wide button shifts
			// left by 100.
			int offset = (menuWidth - buttonWidth) / 2;
			menuPopup.showAsDropDown(menuButton, -offset, 0);
		}
	}
	

	private void dismissPopupMenu() {
		if (menuPopup != null) {
			menuPopup.dismiss();
		}
	}
	
	private void setGridOffIcon() {
		if (gridImage != null)
			gridImage.setImageResource(R.drawable.video_record_guid_off_press);
	}
	
	
	private void setGridOnIcon() {
		if (gridImage != null)
			gridImage.setImageResource(R.drawable.video_record_guid_on_press);
	}
	
	
	private void setFlashOffIcon() {
		if (lightImage != null) {
			lightImage.setImageResource(R.drawable.video_record_light_off_press);
		}
	}
	
	
	private void setFlashOnIcon() {
		if (lightImage != null) {
			lightImage.setImageResource(R.drawable.video_record_light_on_press);
		}
	}
	
	private void setDelayOffIcon() {
		if (delayImage != null) {
			delayImage.setImageResource(R.drawable.video_record_delay_off_press);
		}
	}


	private void setDelayOnIcon() {
		if (delayImage != null) {
			delayImage.setImageResource(R.drawable.video_record_delay_on_press);
		}
	}
	
	@Override
	public void finish() {
		// Bundle.getInt returns 0 for a missing key, so any intent with extras makes this branch
		// run. A cancel returns code 0; otherwise code 1 carries resultPath.
		if (requestType != -1) {
			if (userCancelled) {
				setResult(0);
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("video_recorder_filepath", resultPath); // 请求路径
				intent.putExtras(bundle);
				setResult(1, intent);
			}
		}
		super.finish();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The handler handles these messages: 1 resume, 2 enable touch, 3 reset the UI, 4
			// merge result, 5 processing failure, 7 switch camera, 8 show the switch button, 9
			// focus, 10 clear focus, 11 draft result.
			case 1: // 初始打开，设置视频录制
				activityPaused = false;
				orientationListener.enable();
				
				chooseCamcorderProfile();

				// Skips reopening when the preview is still running or the first open in onCreate
				// failed.
				if (!previewRunning && !cameraFailed) {
					boolean success = openCameraAndPreview();
					// 调整闪光灯UI
					if (success) {
						refreshFlashButton();
					} else {
						refreshFlashButton();
					}
				}
				
				storageStatus = VideoRecordUtil.getStorageStatus(true);
				break;
			case 2:
				touchEnabled = true;
				handler.sendEmptyMessage(9); // 刷新聚焦
				break;
			case 3:
				// reset video UI flow
				initViewsState();
				chooseCamcorderProfile();
				openCameraAndPreview();

				// 调整闪光灯UI
				refreshFlashButton();

				updatePreviewLayout();
				handler.sendEmptyMessage(9);

				break;
			case 4:
				resetFocusView();
				
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				
				if (msg.arg1 == 1) {
					openBeautifyPage(); // 成功之后
				} else {
					WinToast.show(VideoRecorderActivity.this, "无效视频,请检查系统设置");
					progressView.reset();
					activityPaused = false;
					handler.sendEmptyMessageDelayed(3, 500);
					deleteClipFiles();
				}
				break;
			case 5:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				WinToast.show(VideoRecorderActivity.this, "convert video time out! please re-record.");
				progressView.reset();
				activityPaused = false;
				handler.sendEmptyMessageDelayed(3, 500);
				deleteClipFiles();
				break;
			case 7:
				switchCameraButton.setVisibility(View.GONE);

				// startPreview opens a camera only when none is held, so closing first is what
				// makes the new id take effect.
				closeCamera();			
				switchCamera();
				
				handler.sendEmptyMessage(8);
				break;
			case 8:
				switchCameraButton.setVisibility(View.VISIBLE);
				
				refreshFlashButton();
				break;
			case 9:
				triggerAutoFocus();
				// The focus marker is cleared and focus re-armed one second after each request.
				handler.sendEmptyMessageDelayed(10, 1000); // 1s
				break;	
			case 10:
				if (focusView != null) {
					// An empty rectangle together with false hides the focus marker.
					focusView.setFocusArea(false, new Rect(0, 0, 0, 0));
					focusReady = true;
				}
				break;
			case 11:
				resetFocusView();

				if (msg.arg1 == 1) {
					String path = renameToDraft(currentVideoPath);
					if (!TextUtils.isEmpty(path)) {
						currentVideoPath = path;
					}
					saveRecordInfo();

					WinToast.show(VideoRecorderActivity.this, "保存草稿成功");
					progressView.reset();
					activityPaused = false;
					handler.sendEmptyMessageDelayed(3, 500);
				} else {
					WinToast.show(VideoRecorderActivity.this, "合成视频失败");
					progressView.reset();
					activityPaused = false;
					handler.sendEmptyMessageDelayed(3, 500);
				}
				
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}

	};
	
	int widthOffset = 0;
	int heightOffset = 0;
}
