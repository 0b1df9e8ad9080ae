/*
 * Lets the user pick a cover frame for a recorded video, preview the video, and then save it as a
 * draft or publish it. onCreate reads the intent extras and starts a background thread that
 * decodes frames with VideoAsset, samples up to coverCount bitmaps into the shared synchronized
 * list covers, and posts each one to the UI thread as a thumbnail. The seek bar position is mapped
 * to an index into covers, and that index chooses the cover shown. Saving or publishing writes the
 * chosen bitmap as a JPEG, copies files into the draft directory, and then either writes a draft
 * row or posts an upload event. The media player is built in surfaceCreated, prepared when the
 * preview is tapped, and released in onDestroy.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.GDApplication;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.VideoRepeater;
import cn.lanrabex.social.library.DataCenter.database.DraftDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgUploadVideo;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CopyFileUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.ToastUtils;
import cn.lanrabex.social.library.bean.ActivityBean;
import cn.lanrabex.social.library.bean.MyDraft;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.widget.VideoPlayerMediaPlayer;
import cn.lanrabex.social.video.beautify.template.VideoAsset;
import cn.lanrabex.social.video.record.activity.VideoRecorderActivity;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SelectCoverActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener,SurfaceHolder.Callback{
	
	/**
	 * Number of thumbnail slots; screen width divided by this gives each square thumbnail's size.
	 * The seek bar offsets in initViews5 use the literal 9 instead of this field.
	 */
	static int coverCount = 9;
	/**
	 * Passed to ToastUtils.makeToast as the duration argument.
	 */
	private final int toastDuration = 3000;
	
	/**
	 * Stays -1 until the seek bar moves; saveCoverToTempFile then falls back to covers.get(0).
	 */
	int selectedIndex = -1;
	private final String TAG = "SelectCoverActivity";
	
	/**
	 * Both sizes are 480, so the preview container's height equals the screen width.
	 */
	private  static int videoWidth = 480;
	private  static int videoHeight = 480;
	
	private TextView continueRecordButton;
	private TextView saveToDraftButton;
	private RelativeLayout surfaceContainer;
	private ImageView backButton;
	private TextView selectCoverButton;
	
	private SurfaceView surfaceView;
	
	int coverWidth;
	int coverBarWidth;
	int screenWidth;
	String videoPath;
	
	VideoPlayerMediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder; 
	private String coverPath;
	
	LinearLayout coversContent;
	ImageView coverView;
	ImageView playIcon;
	SeekBar seekBar;
	ImageView coverBar;
	private ProgressBar progressBar;
	/**
	 * Written by the extraction thread and read on the UI thread, hence the synchronized wrapper.
	 */
	List<Bitmap> covers = Collections.synchronizedList(new LinkedList<Bitmap>());
		
	/**
	 * 0 means the video has no draft row yet, which selects the insert branch when saving.
	 */
	private int draftId;
	/**
	 * 1 means the screen was opened from the draft box: exit then just finishes, and saving closes
	 * the screen.
	 */
	private int fromActivity;
	/**
	 * Set once the video is saved as a draft, so deleteUnsavedVideo leaves the file in place.
	 */
	private boolean saved;

	private String topicIds = null;
	private String tagIds = null;

	/**
	 * 由草稿进入，保存到草稿箱的不删除视频文件，由录制页面进入，未保存的视频要删除对应视频文件
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_cover);
		
		Intent extras = getIntent();
		draftId = extras.getIntExtra("id", 0);
		videoPath = extras.getStringExtra("path");
		fromActivity = extras.getIntExtra("FROMACTIVITY",0);
		topicIds = extras.getStringExtra("topic_ids");
		tagIds = extras.getStringExtra("tag_ids");
		
		initViews5();
		// The buttons are disabled, but frame extraction still starts below.
		if(!fileExists(videoPath)) {
			saveToDraftButton.setClickable(false);
			selectCoverButton.setClickable(false);
			ToastUtils.makeToast(context, "该视频已不存在", Toast.LENGTH_SHORT).show();
		}
		
		extractCoverFrames();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// paused is true only after a tap paused playback, so a video that onPause stopped resumes
		// here, but one the user paused stays paused.
		if (mediaPlayer != null && mediaPlayer.isPaused() && !paused)	mediaPlayer.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		if (mediaPlayer != null && mediaPlayer.isPlaying())	mediaPlayer.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mediaPlayer.release(); 
		mediaPlayer = null; 		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		LogUtil.logDebug(TAG,"--onBackPressed--");
	}
	
	/**
	 * 判断文件是否存在
	 */
	public boolean fileExists(String path){
		File file = new File(path);
		if(file.exists())	return true;
		else	return false;
	}
	
	protected void initViews5(){
		
		screenWidth=DeviceInfo.generalFlagA;
		
		coversContent = (LinearLayout)findViewById(R.id.covers_content);
		
		// Example with a screen width of 1080: coverWidth = 120 and coverBarWidth = 120/16 = 7, so
		// the seek bar is 1073 by 120.
		coverWidth = screenWidth/coverCount;
		coverBarWidth = coverWidth/16;
		
		seekBar = (SeekBar)findViewById(R.id.cover_seekbar);
		seekBar.setLayoutParams(new FrameLayout.LayoutParams(screenWidth-coverBarWidth,coverWidth));	

		coverBar = (ImageView)findViewById(R.id.cover_bar);
		coverBar.setLayoutParams(new FrameLayout.LayoutParams(coverBarWidth,coverWidth));
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);

		selectCoverButton = (TextView) findViewById(R.id.select_cover_bn);
		selectCoverButton.setOnClickListener(this);
		
		saveToDraftButton = (TextView)findViewById(R.id.save_to_draft);
		continueRecordButton = (TextView)findViewById(R.id.continue_recordMP4);
		
		saveToDraftButton.setOnClickListener(this);
		continueRecordButton.setOnClickListener(this);
		
		backButton = (ImageView)findViewById(R.id.select_cover_back);
		backButton.setOnClickListener(this);
		
		// With a width of 1080 the max is 1080 - 30 = 1050, and the start progress of 60 puts the
		// marker at the centre of the first thumbnail.
		seekBar.setMax(screenWidth-screenWidth/9/4);
		seekBar.setProgress(screenWidth/9/2);
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
			       case MotionEvent.ACTION_DOWN:
			          // On touch down, jumps the progress to the finger minus half a thumbnail;
			          // returning false lets the SeekBar's own handling continue.
			          int left=(int)event.getX();
			          seekBar.setProgress(left-screenWidth/9/2);
			          break;
				}
				return false;
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				LogUtil.logError( "","progress  =  " + progress);
				// Example: progress 60 places the bar at x = 57 and gives index 57/120 = 0, while
				// progress 1050 gives 1047/120 = 8, the ninth slot. The size check skips slots
				// whose frames are still being extracted.
				coverBar.setX(progress - coverBarWidth/2);
				selectedIndex = (progress - coverBarWidth/2)/coverWidth;
				if(selectedIndex < covers.size())	coverView.setImageBitmap(covers.get(selectedIndex));
				
				// Moving the slider during playback or pause resets the player and shows the cover
				// again, so the next tap takes the prepare branch of toggleVideoPlayback.
				if(mediaPlayer != null && (mediaPlayer.isPlaying() || mediaPlayer.isPaused())) {
					playIcon.setVisibility(View.VISIBLE);
					coverView.setVisibility(View.VISIBLE);
					mediaPlayer.reset(); 
				}				
			}
		});
		
		initSurface();
		// onCreate calls this before extractCoverFrames, so covers is still empty here; the
		// extraction thread shows the first frame itself.
		if(covers != null && covers.size()>0){
			coverView.setImageBitmap(covers.get(0));
		}
	}
	
	private void initSurface() {
		surfaceView = (SurfaceView) this.findViewById(R.id.video_player);
		coverView = (ImageView)findViewById(R.id.video_cover);
		playIcon = (ImageView)findViewById(R.id.video_play_icon);
		surfaceContainer = (RelativeLayout)findViewById(R.id.layout_recorder_surface);
		surfaceContainer.setOnClickListener(this);
		ViewGroup.LayoutParams params = surfaceContainer.getLayoutParams();
		params.width = screenWidth;
		// 1080 * (480 / 480.0) = 1080, giving a square preview.
		params.height = (int) (screenWidth * (videoWidth / (videoHeight * 1.0f)));
		surfaceContainer.setLayoutParams(params);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

	}
	
	private void extractCoverFrames(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				VideoAsset videoAsset = new VideoAsset();
				videoAsset.setSource(Uri.parse(videoPath));
				videoAsset.prepare();
				
				long videoLen = videoAsset.getFrameCount();
				int idx = 0;
				int count = 0;
				// Example: 240 frames gives step 240/8 = 30. Frames 0, 30, …, 210 are taken when
				// count reaches step, and frame 236 (lIdx-4) is taken as well, for nine covers.
				// Under 8 frames step is 0, and only frame 0 and lIdx-4 match.
				int step = (int)videoLen/(coverCount-1);
				long lIdx = videoLen; 
				while (idx <lIdx) {
					Bitmap bitmap = videoAsset.nextFrame();
					if(bitmap==null)	break;
					
					Log.d("getVideoThumb", "frame id= "+bitmap.toString());
					if(idx == 0 || count == step || idx ==lIdx-4){
						// count is reset to 0 and then incremented below, so the next frame is
						// taken exactly step frames later.
						count = 0;
						// Stores a new mutable ARGB_8888 copy rather than the bitmap returned by
						// nextFrame.
						Bitmap bitmapNew = bitmap.copy(Bitmap.Config.ARGB_8888, true);
						if(bitmapNew != null ){
							covers.add(bitmapNew);
							// The first cover is shown in the large preview as soon as it exists,
							// without waiting for the rest.
							if(covers.size() ==1)
								runOnUiThread(new Runnable() {			
									@Override
									public void run() {
										coverView.setImageBitmap(covers.get(0));
									}
								});
							
							addCoverThumbnail(bitmapNew);
							
							SystemClock.sleep(3);
						}
					}
					idx++;
					count++;
				}
				videoAsset.release();
				
				//视频截不到这么多帧
				while(!covers.isEmpty() && covers.size()< coverCount){
					Bitmap bitmap = covers.get(covers.size()-1);
					covers.add(bitmap);
					addCoverThumbnail(bitmap);
					SystemClock.sleep(1);
				}
			}
		}).start();
		
	}
	
	/**
	 * Posts to the UI thread from the extraction thread, so thumbnails are appended in the order
	 * the covers were added.
	 */
	private void addCoverThumbnail(final Bitmap bitmap){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ImageView imageView = new ImageView(SelectCoverActivity.this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(coverWidth,coverWidth));
				imageView.setPadding(1, 1, 1, 1);
				imageView.setImageBitmap(bitmap);
				coversContent.addView(imageView);
			}
		});
	}	

	/**
	 * 写入Jpeg
	 * @param bitmap
	 */
	private void writeCoverJpeg(Bitmap bitmap){
		 // coverPath must already be set by saveCoverToTempFile. On an exception the error is only
		 // printed, and callers go on copying whatever file exists.
		 FileOutputStream fout = null;
         try
         {
             fout = new FileOutputStream(coverPath);
             bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fout);
             fout.close();
         }
         catch (Exception e)
         {
             e.printStackTrace();
         }
         finally
         {
             if (fout != null) try { fout.close(); } catch (Exception e) { }
         }
	}
	
	/**
	 * 监听事件的响应
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.select_cover_back:
				MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2804);
				handleExit();
				break;
				
			case R.id.save_to_draft:	
				MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2803);
				// Nothing can be saved until at least one frame has been extracted.
				if(covers.isEmpty()) break;
				// Writes the chosen frame to a new JPEG in the head cache dir; the copies below
				// put it in the draft directory.
				saveCoverToTempFile();
				
				String newVideoPath = new File(FileManager.getInstance().getDraftVideoCoverDir(), new File(videoPath).getName()).getAbsolutePath();
				String newCoverPath = new File(FileManager.getInstance().getDraftVideoCoverDir(), new File(coverPath).getName()).getAbsolutePath();
				// Set before the copies, so a later exit does not delete the original video.
				saved = true;	
				
				if(draftId ==0){//新草稿
					CopyFileUtils.copyFile(videoPath, newVideoPath);
					CopyFileUtils.copyFile(coverPath, newCoverPath);
					MyDraft draft = new MyDraft();
					draft.setUserId(AccountManager.getInstance(context).getHostUserId());
					draft.setCoverPath(newCoverPath);
					draft.setVideoPath(newVideoPath);
					draft.setSaveTime(System.currentTimeMillis());
					draft.setIsNew(1);//标识为新消息
					draft.setUploadStatus(0);
					LogUtil.logDebug(TAG,"result = " + DraftDatabaseHelper.getHelper(context).insertMyDraft(draft));
					
				}else{//保存过的草稿数据仍然为之前地址信息
					// For an existing draft the video path is kept and only the cover file and
					// save time change.
					MyDraft tempMyDraft = DraftDatabaseHelper.getHelper(context).queryMyDraft(draftId,
							AccountManager.getInstance(context).getHostUserId());
					//修改草稿
					if(tempMyDraft != null){
						// The old cover file is removed before the new one replaces it in the row.
						if(fileExists(tempMyDraft.getCoverPath())) new File(tempMyDraft.getCoverPath()).delete();
						
						CopyFileUtils.copyFile(coverPath, newCoverPath);
						tempMyDraft.setCoverPath(newCoverPath);
						tempMyDraft.setSaveTime(System.currentTimeMillis());
						DraftDatabaseHelper.getHelper(context).updateMyDraft(tempMyDraft);
						
					}else{//由于某些原因，恢复之前视频来到这里
						// Files already in the draft directory are not copied again.
						if(!fileExists(newVideoPath))	CopyFileUtils.copyFile(videoPath, newVideoPath);
						if(!fileExists(newCoverPath))	CopyFileUtils.copyFile(coverPath, newCoverPath);
						MyDraft draft = new MyDraft();
						draft.setUserId(AccountManager.getInstance(context).getHostUserId());
						draft.setCoverPath(newCoverPath);
						draft.setVideoPath(newVideoPath);
						draft.setSaveTime(System.currentTimeMillis());
						draft.setIsNew(1);//标识为新消息
						draft.setUploadStatus(0);
						DraftDatabaseHelper.getHelper(context).insertMyDraft(draft);
				}
			}
				
				ToastUtils.makeToast(context, "已保存到草稿箱", toastDuration).show();
				// Opened from the draft box, the screen closes; otherwise the save button turns
				// into a continue-recording button.
				if(fromActivity == 1){
					finish();
				}else{
					saveToDraftButton.setVisibility(View.GONE);
					continueRecordButton.setVisibility(View.VISIBLE);//将完成按钮变成继续录制视频按钮
				}
				break;
				
			case R.id.continue_recordMP4:
				Intent intent = new Intent(SelectCoverActivity.this,VideoRecorderActivity.class);
				// Only topic ids are forwarded to the recorder, even when only tag ids are set.
				if (this.topicIds != null || this.tagIds != null) {
					intent.putExtra("topic_ids", this.topicIds);
				}
				startActivity(intent);
				setResult(RESULT_OK); 
				finish();
				break;
				
			case R.id.layout_recorder_surface:
				toggleVideoPlayback();
				break;
				
			case R.id.select_cover_bn:	
				if(covers.isEmpty()) break;
				progressBar.setVisibility(View.VISIBLE);
				// publishVideo finishes the activity in both branches, so the controls are never
				// re-enabled.
				setControlsEnabled(false);
				publishVideo();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * 删除视频文件
	 */
	private void deleteUnsavedVideo() {
		if(!saved){
			File file = new File(videoPath);
			if(file.exists()){
				LogUtil.logInfo("SelectCoverActivity","videoFile is existsed");
				file.delete();
			} 	
		}
	}
	
	/**
	 * 按键事件响应
	 * 手机返回按钮退出页面处理
	 */
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event) {
		// handleExit runs before the superclass key handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			handleExit();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * 处理退出页面的逻辑
	 */
	private void handleExit() {
		// With topic or tag ids present, the screen just returns RESULT_OK. Otherwise a draft-box
		// entry simply finishes, and a recorder entry deletes the unsaved video and reopens the
		// recorder.
		if(topicIds == null && tagIds == null) {
			if (fromActivity == 1) {
				fromActivity = 0;
				finish();
			} else {
				// 删除文件时，需要考虑曾经是否保存到草稿
				deleteUnsavedVideo();
				// 回到录制界面
				Intent intent = new Intent(SelectCoverActivity.this, VideoRecorderActivity.class);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			}
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void setControlsEnabled(Boolean flag){
		selectCoverButton.setEnabled(flag);
		backButton.setEnabled(flag);
		surfaceContainer.setEnabled(flag);
		
	}	
	
	private void saveCoverToTempFile(){
		// Index 0 and -1 both resolve to covers.get(0); the file name is unique per millisecond.
		Bitmap coverBitmap  = selectedIndex>0 && selectedIndex<covers.size()? covers.get(selectedIndex) : covers.get(0);
		String fileDir = FileManager.getInstance().getHeadCacheDir();
		coverPath = fileDir + System.currentTimeMillis() + "_videocover.jpg";
		writeCoverJpeg(coverBitmap);
	}
	
	private void publishVideo(){
		MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2801);
		// The returned row decides the branch: with no row, both files are copied; with a row, the
		// stored video path and the draft's topic and tag ids are reused.
		MyDraft tempMyDraft = DraftDatabaseHelper.getHelper(context).queryMyDraft(draftId,
				AccountManager.getInstance(context).getHostUser().getUserId());
		saveCoverToTempFile();
		
		String newVideoPath = new File(FileManager.getInstance().getDraftVideoCoverDir(), new File(videoPath).getName()).getAbsolutePath();
		String newCoverPath = new File(FileManager.getInstance().getDraftVideoCoverDir(), new File(coverPath).getName()).getAbsolutePath();
		if(tempMyDraft == null){//非草稿箱视频
			CopyFileUtils.copyFile(videoPath, newVideoPath);
			CopyFileUtils.copyFile(coverPath, newCoverPath);
			
			Video video = new Video();
			video.setUserId(AccountManager.getInstance(context).getHostUser().getUserId());
			// Example: 12-31 23:59:59 formats to 1231235959, which fits in an int, so the id is
			// -1231235959; the negative sign sets this local id apart.
			video.setVideoId(-Integer.parseInt(new SimpleDateFormat("MMddHHmmss").format(new Date(System.currentTimeMillis()))));
			video.setVideoIsCard(0);
			video.setVideoPicUrl(Constants.fileUrlPrefix+ newCoverPath);
			video.setVideoUrl(Constants.fileUrlPrefix + newVideoPath);
			video.setUploadTime(System.currentTimeMillis());
			EventBus.getDefault().post(new EventBusMsgUploadVideo(video, topicIds, tagIds));

			// Without topic or tag ids the home tab is selected; otherwise the video is added to
			// VideoRepeater at once.
			if(topicIds == null && tagIds==null) {
				switchToHomeTab();
			} else {
				//直接显示到界面
				ActivityBean bean = new ActivityBean();
				bean.setTopicIds(topicIds);
				bean.setVideo(video);
				VideoRepeater.getInstance(context).addBean(bean);
			}
			setResult(RESULT_OK); 
			finish();
		}else{//草稿箱视频
			//删原们的草稿
			DraftDatabaseHelper.getHelper(context).deleteMyDraft(tempMyDraft);
			if(fileExists(tempMyDraft.getCoverPath()))	new File(tempMyDraft.getCoverPath()).delete();
			CopyFileUtils.copyFile(coverPath, newCoverPath);
			Video video = new Video();
			video.setUserId(AccountManager.getInstance(context).getHostUser().getUserId());
			video.setVideoId(-Integer.parseInt(new SimpleDateFormat("MMddHHmmss").format(new Date(System.currentTimeMillis()))));
			video.setVideoIsCard(0);
			video.setVideoPicUrl(Constants.fileUrlPrefix+ newCoverPath);
			video.setVideoUrl(Constants.fileUrlPrefix + tempMyDraft.getVideoPath());
			video.setUploadTime(System.currentTimeMillis());
			EventBus.getDefault().post(new EventBusMsgUploadVideo(video, tempMyDraft.getTopicIds(), tempMyDraft.getTagIds()));
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * 切换到主页的首页
	 */
	private void switchToHomeTab(){
		GDApplication application = (GDApplication) getApplication();
		BaseActivity activity = application.getCurrentActivity();
		// Switches tabs only when the current activity is the home page.
		if(activity instanceof HomepageActivity){
			((HomepageActivity) activity).getTabAdapter().selectTab(3);
		}
	}

	/**
	 * Intentionally saves no state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}
	
	/**
	 * Set only by tap pause and play, and read by onRestart.
	 */
	boolean paused = false;
	private void toggleVideoPlayback() {
		try {
			// Three states: playing pauses, paused resumes, and anything else reloads the video.
			// prepare blocks, and onPrepared then starts playback.
			if (mediaPlayer.isPlaying())
			{
				playIcon.setVisibility(View.VISIBLE);
				mediaPlayer.pause();
				paused = true;
			}
			else if (mediaPlayer.isPaused())
			{
				MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2802);
				playIcon.setVisibility(View.GONE);
				coverView.setVisibility(View.INVISIBLE);
				mediaPlayer.start();
				paused = false;
			}
			else
			{
				mediaPlayer.reset(); 
				mediaPlayer.setDataSource(videoPath);
				mediaPlayer.prepare();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		LogUtil.logDebug(TAG,"--onPrepared--");
		playIcon.setVisibility(View.GONE);
		coverView.setVisibility(View.INVISIBLE);
		// Starts playback and hides the cover for both the first play and any replay after a
		// reset.
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playIcon.setVisibility(View.VISIBLE);
		coverView.setVisibility(View.VISIBLE);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			LogUtil.logDebug(TAG,"--surfaceCreated--");
			// Any earlier player is released so each new surface gets a fresh player bound to
			// surfaceHolder.
			if (mediaPlayer != null) mediaPlayer.release();
			mediaPlayer = new VideoPlayerMediaPlayer(); 
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(surfaceHolder); 
			mediaPlayer.setOnPreparedListener(this); 
			mediaPlayer.setOnCompletionListener(this); 
			

		} catch (Exception e) {
			LogUtil.logDebug(TAG,"崩溃了");
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
