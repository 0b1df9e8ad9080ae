/*
 * Sets up the controls overlay for the short-video chat mode: it inflates the layout, finds the
 * mode text, camera-switch and filter icons, and hands their clicks to the host ChatMainActivity,
 * which tells them apart by view id. Resume and pause mark the page for MobclickAgent analytics.
 */
package cn.lanrabex.social.ui.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.ui.Activity.ChatMainActivity;

import com.umeng.analytics.MobclickAgent;

public class ShortVideoModeFragment extends Fragment {

    private TextView modeTextView;// 模式切换
    private ImageView cameraSwitchIcon;// 摄像头切换
    private ImageView imageFilterIcon;// 滤镜

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root parameters are not applied against the
        // container.
        View v = inflater.inflate(R.layout.fragment_mode_short_video, null);
        bindViews(v);
        bindClickListeners();
        return v;
    }

    /**
     * 解析绑定View
     *
     * @param v
     */
    private void bindViews(View v) {
        modeTextView = (TextView) v.findViewById(R.id.chat_mode_text);
        cameraSwitchIcon = (ImageView) v.findViewById(R.id.chat_icon_camera_switch);
        imageFilterIcon = (ImageView) v.findViewById(R.id.chat_icon_image_filter);
    }

    /**
     * 绑定事件
     */
    private void bindClickListeners() {
        // The casts assume ChatMainActivity is the host; any other activity throws
        // ClassCastException when the view is created.
        modeTextView.setOnClickListener((ChatMainActivity) getActivity());
        cameraSwitchIcon.setOnClickListener((ChatMainActivity) getActivity());
        imageFilterIcon.setOnClickListener((ChatMainActivity) getActivity());
    }

    /**
     * 统计页面
     */
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each visible span is counted once.
        MobclickAgent.onPageStart("ShortVideoModeFragment"); //统计页面
    }

    /**
     * 统计页面
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ShortVideoModeFragment");
    }
}
