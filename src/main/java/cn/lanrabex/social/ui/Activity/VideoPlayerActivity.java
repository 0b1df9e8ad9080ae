/*
 * Plays the video whose path comes in the "videoPath" intent extra, and closes when playback ends
 * or the play area is tapped. onCreate reads the path and wires up the listeners, and onResume
 * starts playback. When the player is prepared, the video is sized to DeviceInfo.generalFlagA wide
 * with its aspect ratio kept, inside a square container.
 */
package cn.lanrabex.social.ui.Activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;

public class VideoPlayerActivity extends BaseActivity {

    VideoView videoView;
    private String videoPath;
    private View videoPlayView;
    private LinearLayout videoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.short_video_play_view);
        initTitle("");

        videoPath = getIntent().getStringExtra("videoPath");

        initListView();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        startPlayback();
    }

    @Override
    protected void initListView() {
        videoView = (VideoView) findViewById(R.id.video_play);
        videoPlayView = findViewById(R.id.video_play_view);

        // The container is a square with side DeviceInfo.generalFlagA, and the video view is later
        // centred in it.
        videoLayout = (LinearLayout) findViewById(R.id.video_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                DeviceInfo.generalFlagA, DeviceInfo.generalFlagA);
        videoLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void initViews() {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });

        videoPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * This runs on every onResume, so the path is set again and playback restarts from the
     * beginning each time.
     */
    private void startPlayback() {
        videoView.setVideoPath(videoPath);

        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.setBackgroundDrawable(null);

                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                // A zero size from the player is replaced by 480, which also keeps the height
                // division below from dividing by zero.
                videoWidth = (videoWidth == 0 ? 480 : videoWidth);
                videoHeight = (videoHeight == 0 ? 480 : videoHeight);

                // The width fills generalFlagA and the height keeps the ratio; each margin is half
                // the gap to the square. With generalFlagA 1080 and a 640x360 video, height =
                // 360*1080/640 = 607 and each margin = -(607-1080)/2 = 236. A 360x640 video gives
                // a height of 1920 and margins of -420, so it overflows the square evenly at top
                // and bottom.
                int oldWidth = DeviceInfo.generalFlagA,oldHeight=videoHeight*DeviceInfo.generalFlagA/videoWidth;
                LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(oldWidth,oldHeight);
                params.topMargin=-(oldHeight-oldWidth)/2;
                params.bottomMargin=-(oldHeight-oldWidth)/2;
                params.gravity= Gravity.CENTER_HORIZONTAL;

                videoView.setLayoutParams(params);



                LogUtil.logError("kfy", "Video View Layout: width=" + params.width);
                LogUtil.logError("kfy", "Video View Layout: height=" + params.height);
            }
        });

        videoView.start();
    }
}
