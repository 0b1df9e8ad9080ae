/*
 * Provides the text-input panel of the chat screen: it inflates the panel layout and routes clicks
 * on the input-switch text and the smile icon to the host activity. It also logs page start and
 * end on resume and pause.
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

/** 用于文本输入模式 */
public class TextChatModeFragment extends Fragment {
    private TextView changeInputText;
    private ImageView smileIcon;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mode_text_input,null);
        initViews(rootView);
        bindClickListeners();
        return rootView;
    }
    // 初始化控件
    private void initViews(View rootView) {
        changeInputText = (TextView) rootView.findViewById(R.id.chat_input_text_change);
        smileIcon = (ImageView) rootView.findViewById(R.id.fragment_chat_icon_smile);
    }
    // 绑定点击事件
    private void bindClickListeners() {
        // The host activity must be a ChatMainActivity; it handles both clicks.
        changeInputText.setOnClickListener((ChatMainActivity)getActivity());
        smileIcon.setOnClickListener((ChatMainActivity)getActivity());
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("TextChatModeFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TextChatModeFragment");
    }
}
