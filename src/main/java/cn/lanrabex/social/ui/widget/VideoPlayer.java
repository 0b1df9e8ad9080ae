/*
 * Plays one video at a time inside a list item, using a single shared view that is moved into
 * whichever NearItemView is current. attachToItem records the item and posts a message whose
 * handler reparents the view. playVideo then either plays a local or cached file directly or
 * starts a download; the download listener shows progress and plays the file when it arrives.
 * preparePlay prepares synchronously, onPrepared sizes the surface and seeks, and onSeekComplete
 * starts playback. Playback controls act only once the surface has been created, and each state
 * change is reported through stateCallback as an integer code.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.library.download.DownloadMgr;
import cn.lanrabex.social.library.download.DownloadTask;
import cn.lanrabex.social.library.download.DownloadTaskListener;
import cn.lanrabex.social.ui.listener.VideoPlayerStateChangedCallback;

/**
 * 视频播放器显示
 */
public class VideoPlayer extends FrameLayout implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,SurfaceHolder.Callback {

	/** SurfaceView  */
	private VideoSurfaceView surfaceView;
	/**
	 * Holder of surfaceView. init registers this class as its callback, and onPrepared resizes it
	 * to the video's pixel size.
	 */
	private SurfaceHolder surfaceHolder;
	/** 是否已经准备好播放 */
	private boolean prepared;
	/** 播放视频的位置 */
	private int seekPosition = 0;
	/** 视频实例 */
	static VideoPlayer instance;
	/** MediaPlayer播放器 */
	private VideoPlayerMediaPlayer mediaPlayer;
	/**
	 * Receives integer codes: 0 from reset and stop, 1 when the surface is created, 2 on pause, 3
	 * on start, 4 on completion, and 5 from playVideo when there is no network.
	 */
	private VideoPlayerStateChangedCallback stateCallback;
	//当前播放视频所在item
	NearItemView nearItemView;

	//是否自动播放
	boolean autoPlay = true;

	/**
	 * Only read in finishDownload: true plays the downloaded file at once, while false leaves the
	 * cover and play button showing.
	 */
	public void setAutoPlay(boolean autoPlay){
		this.autoPlay = autoPlay;
	}
	/** Context对象 */
	Context context;
	//下载监听
	private DownloadTaskListener downloadListener = new DownloadTaskListener() {
		// DownloadMgr may report progress for any task, so the percentage is written only when the
		// task URL matches the current item's video. The cast to int drops any fraction, so a
		// progress of 42.9 shows as 42%.
		@Override
		public void updateProcess(DownloadTask downloadTask) {
			// Locks on the shared instance, the same monitor that attachToItem, detachFromItem and
			// the handler hold, so nearItemView cannot change midway.
			synchronized (instance) {
				if(nearItemView == null || nearItemView.getVideo() == null){
					return;
				}
				String url = downloadTask.getUrl();
				if (nearItemView.getVideo().getVideoUrl() != null && nearItemView.getVideo().getVideoUrl().equals(url)) {
					nearItemView.getProgressNumText().setText((int) downloadTask.getProgress() + "%");
				}
			}
		}

		@Override
		public void finishDownload(DownloadTask task) {
			synchronized (instance) {
				// The URL is read under the lock; a task for another video, or no current item,
				// leaves everything untouched.
				String videoUrl = nearItemView==null||nearItemView.getVideo()==null?null:nearItemView.getVideo().getVideoUrl();
				if (nearItemView != null && nearItemView.getVideo() != null && task.getUrl().equals(videoUrl)) {
					//下载完成
					DownloadMgr.getInstance(context).clearCurrentTask();
					nearItemView.getProgressBar().setVisibility(GONE);
					nearItemView.getProgressNumText().setVisibility(GONE);
					if(autoPlay) {
						//如果当前为自动播放，则开始播放
						preparePlay(task.getFile().getPath());
					}else{
						//如果当前非自动播放，显示播放按钮
						nearItemView.getCoverImage().setVisibility(VISIBLE);
						nearItemView.getPlayButton().setVisibility(VISIBLE);
					}

				}
			}
		}

		@Override
		public void preDownload() {
		}

		@Override
		public void errorDownload(int errorCode) {
		}
	};

	/**
	 * Message 1 is sent by attachToItem, so the reparenting runs later on the handler's looper
	 * rather than inside attachToItem's call.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				synchronized (instance) {
					// A View can have only one parent, so the player is removed from its previous
					// container before being added to the new item.
					ViewGroup vg = (ViewGroup)instance.getParent();
					if(vg != null){
						vg.removeView(instance);
					}
					if(nearItemView !=null){
						// Index 0 puts the player beneath the item's other children, so the cover,
						// play button and progress views drawn after it stay on top.
						nearItemView.addView(VideoPlayer.this,0);
						nearItemView.setPlayer(VideoPlayer.this);
					}
				}
			}
		}
	};

	/**
	 * Private so that getInstance is the only way to create the player.
	 */
	private VideoPlayer(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * The application Context of the first call is kept for the life of the singleton; contexts
	 * passed to later calls are ignored.
	 */
	public static VideoPlayer getInstance(Context context) {
		if (instance == null) {
			synchronized (VideoPlayer.class) {
				if (instance == null) {
					instance = new VideoPlayer(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the view's content: inflates the layout into this FrameLayout, creates the media
	 * player with this class as its completion, prepared and seek listener and without looping,
	 * and registers the download listener with DownloadMgr.
	 */
	public void init() {
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.video_player, VideoPlayer.this);
		surfaceView = (VideoSurfaceView) findViewById(R.id.videosurfaceview);
		mediaPlayer = new VideoPlayerMediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setLooping(false);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		DownloadMgr.getInstance(context).setDownloadTaskListener(downloadListener);
	}

	/** 设置回调函数 */
	public void setStateCallback(VideoPlayerStateChangedCallback callback) {
		stateCallback = callback;
	}

	//将推荐列表中的播放位置切换到指定item
	public void attachToItem(NearItemView itemView) {
		LogUtil.logInfo("VideoPlayer","addToParentView   ");
		synchronized (instance) {
			//判断是否重复添加到当前view,
			if(itemView!=null &&  this.nearItemView!=itemView){
				if(this.nearItemView!=null){
					detachFromItem();
				}
				this.nearItemView = itemView;
				// Reparenting is deferred to the handler, but nearItemView is already updated, so
				// download callbacks arriving before then target the new item.
				handler.sendEmptyMessage(1);
			}
		}
	}

	//从列表的指定item中移除播放view
	public void detachFromItem() {
		synchronized (instance) {
			if (nearItemView != null) {
				// reset only acts once the surface has been created. The item is then returned to
				// its idle look, with cover and play button visible and no player reference.
				instance.reset();
				nearItemView.getProgressBar().setVisibility(GONE);
				nearItemView.getProgressNumText().setVisibility(GONE);
				nearItemView.getCoverImage().setVisibility(VISIBLE);
				nearItemView.getPlayButton().setVisibility(VISIBLE);
				nearItemView.setPlayer((VideoPlayer) null);
				nearItemView.removeView(this);
				nearItemView = null;
			}
		}
	}

	//开始播放指定视频，本地没有时先下载
	public void playVideo(Video video) {
		// Chooses a source in order: first a local file named by a URL with
		// Constants.fileUrlPrefix, then a cached copy in the video directory named by
		// FileManager.toCacheFileName, then a download. Any exception is printed and swallowed,
		// and the call simply returns.
		try {
			if (video != null) {
				if (video.getVideoUrl() != null && video.getVideoUrl().startsWith(Constants.fileUrlPrefix)) {
					String file = video.getVideoUrl().replace(Constants.fileUrlPrefix, "");
					// If the prefixed file is missing, control falls through to the cache lookup
					// using the full URL.
					if (FileManager.fileExists(file)) {
						//本地视频
						nearItemView.getCoverImage().setVisibility(GONE);
						preparePlay(file);
						return;
					}
				}
				if(FileManager.fileExists(FileManager.getInstance().getVideoDir() + FileManager.toCacheFileName(video.getVideoUrl()))){
					nearItemView.getCoverImage().setVisibility(GONE);
					preparePlay(FileManager.getInstance().getVideoDir() + FileManager.toCacheFileName(video.getVideoUrl()));
				}else {
					// 2.是否存在网络资源，没有->弹空状态，return
					if (DeviceInfo.isNoNetwork(context)) {
						if (stateCallback != null) {
							// Code 5 reports that neither a cached file nor a network is
							// available.
							stateCallback.videoPlayerStateChanged(5);
						}
						return;
					}
					// 3.是否已经在下载，是->弹进度
					if (DownloadMgr.getInstance(context).isDownloading(video.getVideoUrl())) {
						nearItemView.getCoverImage().setVisibility(GONE);
						nearItemView.getProgressBar().setVisibility(VISIBLE);
						nearItemView.getProgressNumText().setVisibility(VISIBLE);
					} else {
						// 4.是否存储空间充足，否->弹吐司
						if (FileManager.getInstance().isLowStorage()) {
							Toast.makeText(context, "存储空间不足", Toast.LENGTH_LONG).show();
							return;
						}
						// 5.下载
						nearItemView.getCoverImage().setVisibility(GONE);
						nearItemView.getProgressBar().setVisibility(VISIBLE);
						nearItemView.getProgressNumText().setVisibility(VISIBLE);
						nearItemView.getProgressNumText().setText("0%");
						nearItemView.postInvalidate();
						// The listener is registered again before starting, so progress and
						// completion for this download reach this player.
						DownloadMgr.getInstance(context).setDownloadTaskListener(downloadListener);
						DownloadMgr.getInstance(context).startDownload(video.getVideoUrl());
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * reset comes first so that setDataSource is allowed whatever state the player was in. prepare
	 * is synchronous; on failure the item's cover and play button are shown again.
	 */
	public void preparePlay(String filePath) {
		LogUtil.logInfo("VideoPlayer","preparePlay  == "+filePath);
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(filePath);
			// Once prepared, onPrepared sizes the surface and seeks, and completion of that seek
			// then calls start.
			mediaPlayer.prepare();
		}catch (Exception ex) {
			ex.printStackTrace();
			if (nearItemView != null) {
				nearItemView.getCoverImage().setVisibility(VISIBLE);
				nearItemView.getPlayButton().setVisibility(VISIBLE);
			}
		}
	}

	//暂停播放
	public void pausePlayback(boolean showPlay, boolean showOverlay) throws IllegalStateException {
		// showOverlay decides the cover's visibility and showPlay decides the play button's. Both
		// are set before the player pauses and code 2 is reported.
		if (prepared == true) {
			if(showOverlay) {
				nearItemView.getCoverImage().setVisibility(VISIBLE);
			}else{
				nearItemView.getCoverImage().setVisibility(GONE);
			}

			if(showPlay) {
				nearItemView.getPlayButton().setVisibility(VISIBLE);
			}else{
				nearItemView.getPlayButton().setVisibility(GONE);
			}
			mediaPlayer.pause();
			if (stateCallback != null) {
				stateCallback.videoPlayerStateChanged(2);
			}
		}
	}

	/**
	 * Consumed once by onPrepared, which seeks there and clears it back to 0. A value of 0 or less
	 * means a seek to 1 ms instead.
	 */
	public void setSeekPosition(int position) {
		seekPosition = position;
	}

	/**
	 * Gives the default pause look: cover shown and play button hidden.
	 */
	public void pause() throws IllegalStateException {
		pausePlayback(false, true);
	}

	/**
	 * Called by onSeekComplete as well as by callers; nothing starts until surfaceCreated has set
	 * prepared.
	 */
	public void start() throws IllegalStateException {
		LogUtil.logInfo("VideoPlayer","VideoPlayer   start    ");
		if (prepared == true) {
			if (stateCallback != null) {
				stateCallback.videoPlayerStateChanged(3);
			}
			mediaPlayer.start();
		}
	}

	/**
	 * Both reset and stop report code 0. After reset the player is idle, so preparePlay must set a
	 * new data source before anything plays again.
	 */
	public void reset() {
		if (prepared == true) {
			mediaPlayer.reset();
			if (stateCallback != null) {
				stateCallback.videoPlayerStateChanged(0);
			}
		}
	}

	public void stop() {
		if (prepared == true) {
			mediaPlayer.stop();
			if (stateCallback != null) {
				stateCallback.videoPlayerStateChanged(0);
			}
		}
	}

	public int getPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	/** 是否在播放 */
	public boolean isPlaying() {
		if (prepared == true && mediaPlayer.isPlaying()) {
			return true;
		}
		return false;
	}

	/** 是否已暂停播放 */
	public boolean isPaused() {
		// Reads the flag kept by VideoPlayerMediaPlayer, which pause sets and start, stop and
		// reset clear.
		if (prepared == true && mediaPlayer.isPaused()) {
			return true;
		}
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.logInfo("VideoPlayer","VideoPlayer   surfaceCreated    ");
		// prepared becomes true here, when the surface exists and can be attached as the display,
		// not when media is prepared. Nothing in this class sets it back to false.
		prepared = true;
		mediaPlayer.setDisplay(surfaceHolder);
		if (stateCallback != null) {
			stateCallback.videoPlayerStateChanged(1);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogUtil.logInfo("VideoPlayer","VideoPlayer      surfaceChanged");
		LogUtil.logDebug("VideoPlayer","width = " + width + "  --height = " + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.logInfo("VideoPlayer","VideoPlayer  surfaceDestroyed   ");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (stateCallback != null) {
			stateCallback.videoPlayerStateChanged(4);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LogUtil.logInfo("VideoPlayer","VideoPlayer  onSeekComplete   ");
		start();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		LogUtil.logInfo("VideoPlayer","VideoPlayer  onPrepared   ");
		int mVideoWidth = mediaPlayer.getVideoWidth();
        int mVideoHeight =mediaPlayer.getVideoHeight();
		LogUtil.logDebug("VideoPlayer", mVideoWidth+"..."+mVideoHeight);
		// Playback starts only when the video reports a size. A zero dimension falls back to 480
		// below, but only for computing the layout.
		if (mVideoHeight != 0 && mVideoWidth != 0) {
			surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
			mediaPlayer.start();
		}
		if(mVideoWidth ==0){
			mVideoWidth = 480;
		}
		if(mVideoHeight ==0){
			mVideoHeight = 480;
		}

		// The surface takes DeviceInfo.generalFlagA as its width and keeps the video's aspect
		// ratio. With generalFlagA 1080 and a 640x480 video, height = 1080*480/640 = 810.
		int width = DeviceInfo.generalFlagA;
		int height = DeviceInfo.generalFlagA * mVideoHeight / mVideoWidth;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		// Each margin is the negated half of height minus width. A height of 810 against 1080
		// gives top and bottom margins of 135, while a 480x640 video gives height 1440 and margins
		// of -180, so a taller surface overflows equally above and below.
		params.topMargin=-(height-width)/2;
		params.bottomMargin=-(height-width)/2;
		surfaceView.setLayoutParams(params);
		// A saved position is used once and then cleared; otherwise the player seeks to 1 ms. In
		// both cases onSeekComplete then calls start.
		if (seekPosition > 0) {
			mediaPlayer.seekTo(seekPosition);
			seekPosition = 0;
		} else {
			mediaPlayer.seekTo(1);
		}
	}
	
}
