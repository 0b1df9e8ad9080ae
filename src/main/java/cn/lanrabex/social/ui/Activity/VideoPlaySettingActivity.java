/*
 * Lets the user pick one of three video auto-play modes and stores the choice in SettingsManager
 * as an integer: 0 for the Wi-Fi row, 1 for always and 2 for off. onCreate finds the three option
 * rows and their check icons, makes the activity their click listener, then reads the stored mode
 * to decide which icon is visible. Each tap logs an analytics event, moves the visible icon to the
 * tapped row and writes the matching code back, so the screen and the stored value stay in step.
 */
package cn.lanrabex.social.ui.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;

import com.umeng.analytics.MobclickAgent;

public class VideoPlaySettingActivity extends BaseActivity {

    /*
        WiFi下自动播放
     */
    private View wifiOption;
    private ImageView wifiIcon;

    /*
        始终自动播放
     */
    private View alwaysOption;
    private ImageView alwaysIcon;

    /*
        关闭自动播放
     */
    private View closeOption;
    private ImageView closeIcon;

    private SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_setting);

        // Must be set before updateSettingState runs at the end of onCreate, because that method
        // reads the stored mode from it.
        settingsManager = SettingsManager.getInstance(context);

        initTitle("视频设置");
        // The views have to be found first, because initViews attaches listeners to these fields
        // and would hit nulls if the two calls were swapped.
        initListView();
        initViews();
        updateSettingState();
    }

    @Override
    protected void initListView() {
        wifiOption = findViewById(R.id.video_play_wifi);
        alwaysOption = findViewById(R.id.video_play_always);
        closeOption = findViewById(R.id.video_play_close);

        wifiIcon = (ImageView) findViewById(R.id.play_wifi_icon);
        alwaysIcon = (ImageView) findViewById(R.id.play_always_icon);
        closeIcon = (ImageView) findViewById(R.id.play_close_icon);
    }

    @Override
    protected void initViews() {
        wifiOption.setOnClickListener(this);
        alwaysOption.setOnClickListener(this);
        closeOption.setOnClickListener(this);
    }

    /**
     * A stored value outside 0 to 2 shows the Wi-Fi icon, the same as 0, but the stored value
     * itself stays unchanged until the user taps a row.
     */
    private void updateSettingState() {
        int playType = settingsManager.getAutoPlayType();
        switch (playType) {
            case 0:
                showWifiSelected();
                break;
            case 1:
                showAlwaysSelected();
                break;
            case 2:
                showCloseSelected();
                break;
            default:
                showWifiSelected();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Starts at 0 so the Wi-Fi case needs no assignment; the code is saved on every tap, even
        // when the tapped row was already selected.
        int autoPlayType = 0;

        switch (view.getId()) {
            case R.id.video_play_wifi:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2401);
                showWifiSelected();
                break;
            case R.id.video_play_always:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2402);
                showAlwaysSelected();
                autoPlayType = 1;
                break;
            case R.id.video_play_close:
                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2403);
                autoPlayType = 2;
                showCloseSelected();
                break;
        }

        settingsManager.setAutoPlayType(autoPlayType);
    }

    /**
     * After any of these three helpers runs, exactly one check icon is visible.
     */
    private void showWifiSelected() {
        wifiIcon.setVisibility(View.VISIBLE);
        alwaysIcon.setVisibility(View.GONE);
        closeIcon.setVisibility(View.GONE);
    }

    private void showAlwaysSelected() {
        wifiIcon.setVisibility(View.GONE);
        alwaysIcon.setVisibility(View.VISIBLE);
        closeIcon.setVisibility(View.GONE);
    }

    private void showCloseSelected() {
        wifiIcon.setVisibility(View.GONE);
        alwaysIcon.setVisibility(View.GONE);
        closeIcon.setVisibility(View.VISIBLE);
    }
}
