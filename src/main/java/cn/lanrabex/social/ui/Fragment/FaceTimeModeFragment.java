/*
 * Sets up the controls overlay for the face-time chat mode: it inflates the layout, finds the
 * mode, camera-switch and filter controls, and routes their clicks to the host ChatMainActivity. A
 * reminder hint is hidden or shown from the relation type of the activity's target user. Resume
 * and pause mark the page for MobclickAgent analytics.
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
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.ChatMainActivity;

import com.umeng.analytics.MobclickAgent;

public class FaceTimeModeFragment extends Fragment {

    /**
     * Like the two icons below, clicks go to the activity, which tells them apart by view id.
     */
    private TextView modeTextView;// 模式切换
    private ImageView cameraSwitchIcon;// 摄像头切换
    private ImageView imageFilterIcon;// 滤镜
    private TextView reminderHint; // 提醒提示

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mode_face_time, null);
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
        modeTextView = (TextView) v.findViewById(R.id.chat_mode_face_time_text);
        cameraSwitchIcon = (ImageView) v.findViewById(R.id.chat_icon_camera_switch);
        imageFilterIcon = (ImageView) v.findViewById(R.id.chat_icon_image_filter);
        reminderHint = (TextView) v.findViewById(R.id.show_reminder_hint);
        // The hint keeps its layout default when the host is not ChatMainActivity or no target
        // user is set.
        if (getActivity() instanceof ChatMainActivity) {
            UserInfo userInfo = ((ChatMainActivity)getActivity()).getTargetUser();
            if (userInfo != null) {
                // 好友关系时隐藏提示
                if (userInfo.getUserRelationType() == 3) { // 3是好友
                    reminderHint.setVisibility(View.GONE);
                } else { // 非好友时显示提示
                    reminderHint.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * 绑定事件
     */
    private void bindClickListeners() {
        // Unlike bindViews, these casts are unchecked, so the fragment must be hosted by
        // ChatMainActivity or a ClassCastException is thrown.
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
        MobclickAgent.onPageStart("FaceTimeModeFragment"); //统计页面
    }

    /**
     * 统计页面
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FaceTimeModeFragment");
    }
}
