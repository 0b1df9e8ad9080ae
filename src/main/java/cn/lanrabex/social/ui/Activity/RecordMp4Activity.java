/*
 * Runs a hold-to-record short video screen: a camera preview sends each YUV frame to OnVideoData,
 * which creates the recorder on the first frame and, while the record button is held, works out
 * the recorded time and encodes the frame. Pressing and releasing the button starts and pauses
 * segments, and progressView keeps each segment's end time. The delete button arms a rollback and
 * the bin button removes the last segment, with its length added to deletedDuration. At 15 s, or
 * when next is pressed, finishRecording picks a frame rate and starts MP4 encoding.
 * encodeMP4Complete then opens the cover picker with the file path and topic ids. handler4 carries
 * recorder messages back to the thread that created the activity.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.TimeEnumeratorListener;
import cn.lanrabex.social.library.multimedia.CameraRecordPreview;
import cn.lanrabex.social.library.multimedia.CameraYUVCallBack;
import cn.lanrabex.social.library.multimedia.RecordVideoAduio;
import cn.lanrabex.social.library.multimedia.VideoAudioRecordListener;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.ui.widget.ProgressView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class RecordMp4Activity extends BaseActivity implements
        android.view.View.OnTouchListener, CameraYUVCallBack, VideoAudioRecordListener {

    /**
     * Preview size passed to setYuvCallback and openCamera; switchCamera and initSurface also use
     * it.
     */
    private static int previewWidth = 640;
    private static int previewHeight = 480;
    private CameraRecordPreview cameraPreview;
    private RecordVideoAduio recorder;

    /**
     * Wall-clock bookkeeping in milliseconds: OnVideoData subtracts startTime, pausedDuration and
     * deletedDuration from each frame timestamp to get recordedDuration, the running length of the
     * kept video.
     */
    private long startTime;
    private long resumeTime;
    private long pauseTime;
    private long pausedDuration;
    private long recordedDuration;
    private long deletedDuration;

    /**
     * Set by the first startRecording so startTime is taken once; later starts add the pause gap
     * to pausedDuration instead.
     */
    private boolean started;

    private String mp4Path = null;
    private boolean frontCamera = true;
    private boolean recording = false;

    /**
     * -1 means no filter is applied; otherwise it holds the filter id last passed to setFilter
     * with a non-zero index.
     */
    private int selectedFilter = -1;

    private TimeEnumeratorListener timeListener;

    /**
     * True from the first finishRecording until encodeMP4Complete handles it; it blocks a second
     * encode and makes onKeyDown consume back.
     */
    private boolean finishing = false;
    private boolean cameraOpened = false;
    ProgressBar progressBar;
    private RelativeLayout progressBarContainer;
    private String topicIds;

    /**
     * Created by a field initializer while the activity is constructed, so this Handler binds to
     * that thread's looper and its messages run there. 102 hides the spinner, 99 shows the
     * microphone permission dialog and pauses, and 103 finishes the 15 s stop started in
     * OnVideoData.
     */
    Handler handler4 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 102:
                    progressBar.setVisibility(View.GONE);
                    break;
                case 99:
                    new GAlertDialog.Builder(context)
                            .setTitle("录音权限未开启")
                            .setMessage("请在手机设置中开启录音权限")
                            .setNegativeButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    })
                            .show();
                    pauseRecording();
                    break;
                case 103:
                    pauseRecording();
                    break;
            }
        }

    };

    /**
     * Frame rate inputs for finishRecording: the first segment's length and frame count, and the
     * frame count over all segments.
     */
    private long firstSegmentDuration;
    private int firstSegmentFrames;
    private int totalFrames;
    private AtomicLong counter = new AtomicLong(0L);
    ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the camera check fails, only the dialog is shown, and its button finishes the
        // activity; the layout and views are not set up.
        if (!DeviceInfo.isCameraAvailable(true)) {
            new GAlertDialog.Builder(context)
                    .setTitle("摄像头权限未开启")
                    .setMessage("请在手机设置中开启摄像头权限")
                    .setNegativeButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                    .show();
        } else {
            Intent intent = getIntent();
            // An MP4 path supplied by the caller is used as is; otherwise a new file name is made
            // in the video directory.
            mp4Path = intent.getStringExtra("mp4file");
            if (mp4Path == null) {
                mp4Path = createMp4Path();
            }
            topicIds = intent.getStringExtra("topic_ids");

            setContentView(R.layout.activity_record_mp4);
            initViews3();
            timeListener = new TimeEnumeratorListener() {
                public void getBitmap(Bitmap bmp, long t) {

                }

                public void tellTime() {
                }
            };
        }
    }

    protected void onRestart() {
        super.onRestart();
    }

    public void onResume() {
        super.onResume();
        // On first launch initViews3 has already opened the camera through initSurface, so this
        // skips it; after onPause has closed it, this reopens it.
        if (!cameraOpened) {
            startCamera();
        }
    }

    public void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRecorder();
    }

    /**
     * Names the file by the current time in milliseconds, after mkdirs makes sure the video
     * directory exists.
     */
    private String createMp4Path() {

        String videoFileName = System.currentTimeMillis() + "_videocoard" + ".mp4";
        File videodir = new File(FileManager.getInstance().getVideoDir());
        videodir.mkdirs();
        File mp4File = new File(videodir, videoFileName);

        return mp4File.getPath();
    }

    private void openColorFilter() {

        Intent intent = new Intent(this, ColorFilterView.class);
        // Request code 1 is handled in onActivityResult, which applies the returned filter.
        startActivityForResult(intent, 1);

    }

    /**
     * Second step of deletion, reached from the bin button. For example, if the last mark is 6000
     * and the previous one 4000, deletedDuration grows by 2000, so the next frame's
     * recordedDuration resumes near 4000 rather than 6000.
     */
    private void deleteLastSegment() {
        int lastValue = progressView.getLastValue();

        if (lastValue > 0) {
            progressView.setState(ProgressView.State.DELETE);

            binButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            if (progressView.isTimelineEmpty()) {
                deleteButton.setEnabled(false);
                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
                // With no segments left, the recorded length starts again from zero.
                recordedDuration = 0;
            }
            int newValue = progressView.getLastValue();

            deletedDuration += lastValue - newValue;


            // Under 2 s of kept video is too short to go on, so next is hidden.
            if (newValue < 2000) {
                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
            }
        }

        // Called even when the timeline had nothing to remove.
        recorder.removeLastSegment();
        if (progressView.isTimelineEmpty()) {
            nextButton.setEnabled(false);
            nextButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * First step of deletion, reached from the delete button: it marks the last segment and swaps
     * in the bin button so a second tap removes it.
     */
    private void rollbackDelete() {
        if (progressView.getLastValue() > 0) {
            progressView.setState(ProgressView.State.ROLLBACK);
            binButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * UI
     */
    private ImageView backButton;

    private ImageView switchCameraButton;
    private View nextButton;
    private View deleteButton;
    private View binButton;
    private ImageView colorFilterButton;
    private ImageView recordButton;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ProgressView progressView;
    private int screenWidth;

    /**
     * Reads the screen width before initSurface, which sizes the surface and the preview from it.
     */
    private void initViews3() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        initTopBar();
        initBottomBar();
        initSurface();
    }

    private void initTopBar() {
        backButton = (ImageView) findViewById(R.id.record_mp4_back_btn);
        backButton.setOnClickListener(this);

        switchCameraButton = (ImageView) findViewById(R.id.record_mp4_switch_camera);
        switchCameraButton.setOnClickListener(this);

        nextButton = findViewById(R.id.record_mp4_next_btn);
        nextButton.setOnClickListener(this);

        progressBarContainer = (RelativeLayout) findViewById(R.id.layout_progress_bar);
        progressBarContainer.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

    }

    private void initBottomBar() {
        deleteButton = findViewById(R.id.record_mp4_delete_btn);
        deleteButton.setOnClickListener(this);

        binButton = findViewById(R.id.record_mp4_bin_btn);
        binButton.setOnClickListener(this);

        colorFilterButton = (ImageView) findViewById(R.id.record_mp4_colorfilter_btn);
        colorFilterButton.setOnClickListener(this);

        recordButton = (ImageView) findViewById(R.id.record_mp4_record);
        // Uses a touch listener rather than a click so that press and release can start and pause
        // a segment.
        recordButton.setOnTouchListener(this);

        progressView = (ProgressView) findViewById(R.id.record_mp4_progress_recorder);
    }

    private void initSurface() {
        if (surfaceView == null) {
            surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = screenWidth;
            // The ratio is previewWidth over itself, so the height equals screenWidth and the
            // surface is square, the same size startCamera passes to setSurface.
            lp.height = (int) (screenWidth * (previewWidth / (previewWidth * 1.0f)));
            surfaceView.setLayoutParams(lp);

            surfaceHolder = surfaceView.getHolder();
        }

        // Opens the camera and sets cameraOpened, so the first onResume does not open it again.
        startPreview();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                deleteButton.setVisibility(View.VISIBLE);
                recordButton.setBackgroundResource(R.drawable.record_short_down);
                startRecording();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pauseRecording();
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2702);
                recordButton.setBackgroundResource(R.drawable.record_short_up);
                break;
        }

        // Consuming ACTION_DOWN is what makes the view receive the UP or CANCEL that pauses the
        // segment.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_mp4_back_btn:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2701);
                closeActivity();
                break;
            case R.id.record_mp4_switch_camera:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2705);
                switchCamera();
                break;
            case R.id.record_mp4_delete_btn:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2703);
                rollbackDelete();
                break;
            case R.id.record_mp4_bin_btn:
                deleteLastSegment();
                break;
            case R.id.record_mp4_colorfilter_btn:
                openColorFilter();
                break;
            case R.id.record_mp4_next_btn:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2704);
                // Starts encoding; controls stay disabled and the spinner stays up until message
                // 102 from encodeMP4Complete hides the spinner.
                finishRecording();
                progressBarContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                setControlsEnabled(false);

                break;
        }
    }

    private void closeActivity() {
        finish();
    }

    private void finishRecording() {

        // Guards against a second call, such as the automatic 15 s finish and a press on next both
        // arriving.
        if (!finishing) {
            finishing = true;
            // The camera is closed first so no new frames reach OnVideoData while the MP4 is
            // built.
            stopCamera();
            if (recorder != null) {
                // frames per second, measured on the first segment if possible
                int frames = 0;
                // Frame rate is frames divided by the length in seconds, computed from
                // milliseconds. For example, 95 frames over a 3400 ms first segment gives
                // 95000 / 3400 = 27 fps. If the
                // first segment is under a second it falls back to all frames over the total, and
                // if that is also under a second it uses 10.
                if (firstSegmentDuration / 1000 != 0) {
                    frames = (int) (firstSegmentFrames * 1000L / firstSegmentDuration);
                } else if (recordedDuration / 1000 != 0) {
                    frames = (int) (totalFrames * 1000L / recordedDuration);
                }
                if (frames == 0) {
                    frames = 10;
                }
                recorder.startMp4Encoding(frames);
            }
        }
    }

    /**
     * nextButton is left out, so callers hide or disable it themselves.
     */
    private void setControlsEnabled(Boolean isEnabled) {
        deleteButton.setEnabled(isEnabled);
        binButton.setEnabled(isEnabled);
        colorFilterButton.setEnabled(isEnabled);
        switchCameraButton.setEnabled(isEnabled);
        backButton.setEnabled(isEnabled);
        recordButton.setEnabled(isEnabled);
    }

    /**
     * Does nothing until the first camera frame has created the recorder in OnVideoData, or while
     * a segment is already running.
     */
    private void startRecording() {
        if (recording || recorder == null) {
            return;
        }

        // The temp file is made only while tempFile is null, so at most once per activity, and the
        // index moves on after each attempt.
        if (tempFile == null) {
            String tempFilePath = FileManager.getInstance().getVideoDir() + tempFileIndex + ".tmp";
            tempFile = new File(tempFilePath);
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            tempFileIndex++;
        }

        if (!started) {
            started = true;
            startTime = System.currentTimeMillis();
        } else {
            // Adds the gap since the last pause: paused at 5000 and resumed at 8000 adds 3000 to
            // pausedDuration.
            resumeTime = System.currentTimeMillis();
            pausedDuration += resumeTime - pauseTime;
        }

        if (!progressView.isTimelineEmpty()) {
            deleteButton.setVisibility(View.VISIBLE);
            binButton.setVisibility(View.GONE);
        }

        recorder.startRecording();

        progressView.setState(ProgressView.State.START);
        recording = true;
    }

    int tempFileIndex;
    File tempFile;

    /**
     * Reached from button release and from handler messages 99 and 103. It stops frames going to
     * the recorder and records the current running length as the end mark of this segment.
     */
    final void pauseRecording() {
        if (recorder != null) {
            recorder.pauseRecording();
            recorder.stopPutData();
            progressView.setState(ProgressView.State.PAUSE);
            progressView.addSegment((int) recordedDuration);
            pauseTime = System.currentTimeMillis();

            recording = false;

            if (!progressView.isTimelineEmpty()) {
                deleteButton.setEnabled(true);
                // 15 s or more finishes on its own with the controls locked; more than 2 s only
                // shows next.
                if (recordedDuration >= 15000.0f) {
                    progressBarContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    setControlsEnabled(false);
                    nextButton.setVisibility(View.GONE);
                    nextButton.setEnabled(false);
                    finishRecording();
                } else if (recordedDuration > 2000) {
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            case 1: {
                // Waits 800 ms before changing the filter. A non-zero choice first clears any
                // current filter with id 0, then applies the new one. For example, with filter 3
                // on and 5 chosen, the first call runs setFilter(1, 3, 0) and the second runs
                // setFilter(1, 5, 1). A choice of 0 only clears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (intent != null) {
                            int select = intent.getIntExtra("select", 0);
                            if (select != 0) {
                                applyColorFilter(1, 0, 1);
                            }
                            applyColorFilter(1, select, 1);
                        }
                    }
                }, 800L);
                break;
            }
        }
        switch (resultCode) {

            // Result code 100 from a started activity closes this screen as well.
            case 100:
                this.finish();
                break;
        }
    }

    /**
     * Applies or toggles the filter chosen in the ColorFilterView activity
     *
     * @param filterId chosen filter, 0 for none
     */
    final void applyColorFilter(int state, int filterId, int filterindex) {
        // With no filter on, a 0 does nothing. A 0 turns the current filter off by passing its id
        // with index 0. Choosing the current id again also turns it off, and any other id replaces
        // it.
        if (selectedFilter == -1) {
            if (filterId == 0) {
                return;
            }

            selectedFilter = filterId;
        } else if (filterId == 0) {
            filterId = selectedFilter;
            selectedFilter = -1;
            filterindex = 0;
        } else if (selectedFilter == filterId) {
            selectedFilter = -1;
            filterindex = 0;
        } else {
            selectedFilter = filterId;
        }

        cameraPreview.setFilter(state, filterId, filterindex);
    }

    @Override
    public void encodeMP4Complete() {

        // Hides the spinner through the handler on its looper thread, since this callback comes
        // from the recorder.
        handler4.sendEmptyMessage(102);

        // Only a finish that this screen started leads on; the path and topic ids go to the cover
        // picker, and this activity then closes.
        if (finishing) {
            finishing = false;
            Intent intent = new Intent(this, SelectCoverActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("path", mp4Path);
            bundle.putString("topic_ids", topicIds);
            intent.putExtras(bundle);
            startActivityForResult(intent, 100);
            this.finish();
        }
    }

    /**
     * Start the camera preview
     */
    private void startPreview() {
        startCamera();
    }

    /**
     * Start the camera
     */
    protected void startCamera() {
        LogUtil.logError("RecordMp4Activity", "打开摄像头");
        // The preview object is built once and reused; later calls only reopen the camera with the
        // current front or back choice.
        if (cameraPreview == null) {
            cameraPreview = new CameraRecordPreview(this);
            cameraPreview.setYuvCallback(previewWidth, previewHeight, this);// 传入yuv的回调，以及预览的图像尺寸
            cameraPreview.setSurface(surfaceHolder, screenWidth, screenWidth);// 设置界面控件已经预览时的图像尺寸
        }

        cameraPreview.openCamera(frontCamera, previewWidth, previewHeight);
        cameraPreview.startPreview(surfaceHolder);

        cameraOpened = true;

    }

    /**
     * Stop the camera
     */
    protected void stopCamera() {

        LogUtil.logError("RecordMp4Activity", "关闭摄像头");
        if (cameraPreview != null) {
            cameraPreview.closeCamera();
        }
        // Cleared so the next onResume opens the camera again.
        cameraOpened = false;
    }

    /**
     * Switch between the front view and the back view
     */
    protected void switchCamera() {
        // The flag is kept so a later startCamera reopens the same side.
        frontCamera = !frontCamera;

        if (cameraPreview != null) {
            cameraPreview.switchCamera(frontCamera, previewWidth, previewHeight);
        }

    }

    /**
     * Release the recorder
     */
    private void releaseRecorder() {

        if (recorder != null) {
            recorder.release();
        }
        // Set to null so no further frames are sent to a released recorder.
        recorder = null;
    }

	@Override
	public int OnVideoData(byte[] data, int width, int height, int format,
			long timestamp) {
        if (recorder == null) {
            // The recorder is created from the first frame's real width and height, so recording
            // cannot start before a frame has arrived.
            recorder = new RecordVideoAduio(handler4, width, height, mp4Path,this);
        }
        if (recording) {
            // Example: startTime 1000, timestamp 9000, pausedDuration 2000 and deletedDuration
            // 1000 give 5000 ms of kept video.
            recordedDuration = timestamp - startTime - pausedDuration
                    - deletedDuration;//在录制视频的过程中不停的回调
            // pausedDuration stays 0 until the first resume, so this tracks only the first
            // segment's length.
            if (pausedDuration == 0)
                firstSegmentDuration = recordedDuration;
            // Shows next during recording once 2 s is reached, below the 15 s auto stop.
            if (recordedDuration >= 2000 && recordedDuration < 15000) {
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.VISIBLE);
            }
            // At 15 s the recorder is paused here at once, and the rest of pauseRecording is
            // posted as message 103. recording is cleared at once, so later frames start no
            // further thread or 103.
            if (recordedDuration >= 15000) {
                recorder.pauseRecording();
                recording = false;
                new Thread() {
                    @Override
                    public void run() {
                        if (!Thread.currentThread().isInterrupted()) {
                            Message m = new Message();
                            m.what = 103;
                            handler4.sendMessage(m);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }.start();
            } else {
                // Frames at or past 15 s are not counted or encoded, so the frame rate in
                // finishRecording uses only encoded frames.
                if (pausedDuration == 0)
                    firstSegmentFrames++;
                totalFrames++;
                recorder.encodeVideoFrame(data,width,height,format, timestamp);
            }

        }
		return 0;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ignore back while the video is being encoded
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && finishing
                ? true : super.onKeyDown(keyCode, event);
    }

}
