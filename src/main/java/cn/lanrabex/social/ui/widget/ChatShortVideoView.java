/*
 * Chat widget that shows a short video's cover and, on request, plays the video, downloading it
 * first when no local copy exists. loadCover fetches the rounded cover through Universal Image
 * Loader and switches between the spinner and the play button as loading goes on. loadVideo
 * resolves a URL to a file and plays it at once if present; otherwise it starts a download whose
 * listener updates the percent text and opens the player when the download finishes. The image
 * callbacks, the download callbacks and showProgress all drive the same spinner, percent text and
 * play button.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.download.DownloadMgr;
import cn.lanrabex.social.library.download.DownloadTask;
import cn.lanrabex.social.library.download.DownloadTaskListener;
import cn.lanrabex.social.ui.Activity.VideoPlayerActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ChatShortVideoView extends FrameLayout {

    public ImageView coverImage;
    public View playButton;
    public ProgressBar loadingBar;
    //下载
    boolean downloaded = false;
    TextView progressText;
    private Context context;
    /**
     * Drives the download UI: preDownload swaps the play button for the spinner and 0%, each
     * progress update rewrites the percent, and both finish and error restore the play button;
     * only finish opens the player.
     */
    private DownloadTaskListener downloadListener = new DownloadTaskListener() {

        @Override
        public void updateProcess(DownloadTask task) {
            // Progress is cast to int before display, so a fractional 42.7 shows as 42%.
            progressText.setText(((int) task.getProgress()) + "%");
        }

        @Override
        public void preDownload() {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText("0%");
            loadingBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        }

        @Override
        public void finishDownload(DownloadTask task) {
            loadingBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            downloaded = true;
            playVideo(task.getFile().getPath());

            LogUtil.logError("ChatShortVideoView", "下载路径： " + task.getFile().getPath());
        }

        @Override
        public void errorDownload(int error) {
            loadingBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
        }
    };
    private DisplayImageOptions displayOptions;

    public ChatShortVideoView(Context context) {
        super(context);
        initViews(context);
        // initViews takes the parameter directly; the field is read later by the toasts,
        // resizeCover and playVideo.
        this.context = context;
    }

    public ChatShortVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        this.context = context;
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_chat_short_video, this);
        coverImage = (ImageView) findViewById(R.id.short_video_cover);
        playButton = findViewById(R.id.short_video_play);
        loadingBar = (ProgressBar) findViewById(R.id.short_video_loading);
        progressText = (TextView) findViewById(R.id.progress_number);
    }

    /**
     * 大小
     */
    public void resizeCover() {
        // Both sides use chat_relate_video_size, which gives a square cover; the new params
        // replace any set by the layout.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams((int) context.getResources()
                .getDimension(R.dimen.chat_relate_video_size), (int) context.getResources().getDimension(R.dimen.chat_relate_video_size));
        coverImage.setLayoutParams(params);
    }

    /**
     * 载入视频
     */
    public void loadVideo(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // Remote URLs map to a file named by FileManager.toCacheFileName in the video directory,
        // so a file already stored under that name plays without a download; any other string is
        // taken as a local path.
        File videofile;
        //http 缓存
        if (url.startsWith("http")) {
            String dir = FileManager.getInstance().getVideoDir();
            String filename = FileManager.toCacheFileName(url);
            videofile = new File(dir, filename);
        } else {
            videofile = new File(url);
        }
        if (videofile.exists()) {
            playVideo(videofile.getPath());
        } else {
            // When storage is low, no download starts and only a toast is shown.
            if (FileManager.getInstance().isLowStorage()) {
                Toast.makeText(context, "存储空间不足", Toast.LENGTH_LONG).show();
                return;
            }
            // The listener is registered before startDownload so that this view's callbacks
            // receive the task's events from the start.
            DownloadMgr.getInstance(getContext()).setDownloadTaskListener(downloadListener);
            DownloadMgr.getInstance(getContext()).startDownload(url);
        }

    }

    /**
     * 载入封面
     */
    public void loadCover(String url) {
        // Options are rebuilt on each call: a placeholder icon while loading or for an empty URL,
        // a failure icon, memory and disk caching, EXIF orientation, and corners rounded with
        // radius 18.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_chat_video_empty)
                .showImageForEmptyUri(R.drawable.icon_chat_video_empty)
                .showImageOnFail(R.drawable.icon_chat_video_fail)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(18)).build();
        ImageLoader.getInstance().displayImage(url, coverImage, displayOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loadingBar.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure neither the spinner nor the play button is shown, leaving only the
                // failure icon.
                playButton.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                playButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Cancelling hides the spinner but leaves the play button hidden, as it was set
                // when loading started.
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 显示下载进度，0或100及以上时显示播放按钮
     */
    public void showProgress(int percent) {
        // Only values from 1 to 99 show the percentage with the spinner; for example, 50 shows
        // 50%, while 0, 100 or 150 show the play button.
        if (percent > 0 && percent < 100) {
            //下载进度
            LogUtil.logDebug("ChatShortVideoView", "percent = " + percent);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(percent + "%");
            loadingBar.setVisibility(VISIBLE);
            playButton.setVisibility(GONE);
        } else {
            loadingBar.setVisibility(GONE);
            progressText.setVisibility(GONE);
            playButton.setVisibility(VISIBLE);
        }
    }

    final void playVideo(String videoPath) {
        // The player receives the file path under the videoPath extra.
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("videoPath", videoPath);
        context.startActivity(intent);
    }

}
