/*
 * Second registration step. setMobileAndPassword stores the mobile and password and shows which
 * number the code went to. Resend calls requestAuthcode with type 1 for the stored mobile and
 * posts the "sent" text as message 107. Complete calls registerByMobile with type 1, the stored
 * credentials, the trimmed code and the device id, and hands the HostUser to onLoggedIn.
 * setMobileAndPassword has to run before either button is used, or both requests go out with null
 * mobile and password.
 */
package cn.lanrabex.social.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.ui.Activity.LoginVideoPlayingActivity;

/**
 * 注册验证码页面：输入短信验证码完成注册，可重新发送
 */
public class RegisterCodeView extends RelativeLayout {
    LoginVideoPlayingActivity activity;
    private EditText codeEdit;
    private TextView hintText;
    private String mobile;
    private String password;

    public RegisterCodeView(final LoginVideoPlayingActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.register_code_view, this);
        codeEdit = (EditText) findViewById(R.id.register_code);
        hintText = (TextView) findViewById(R.id.register_code_hint);
        findViewById(R.id.register_code_resend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The stored mobile is used as is and is not validated again on this page.
                AccountManager.getInstance(activity).loginHttp.requestAuthcode(mobile, 1, new LoginCallback(activity) {
                    public void onSuccess(Object obj) {
                        // Message 107 carries the text shown to the user after a successful
                        // resend.
                        activity.sendMessage("验证码已发送", 107);
                    }
                });
            }
        });
        findViewById(R.id.register_code_complete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 注册类型1，最后一个参数为设备号
                AccountManager.getInstance(activity).loginHttp.registerByMobile(1, mobile, password,
                        codeEdit.getText().toString().trim(), DeviceInfo.getDeviceUniqueId(activity),
                        new LoginCallback(activity) {
                            public void onSuccess(Object obj) {
                                activity.onLoggedIn((HostUser) obj);
                            }
                        });
            }
        });
    }

    /**
     * Also sets the hint; the stored values are what both buttons send.
     */
    public void setMobileAndPassword(String mobile, String password) {
        this.mobile = mobile;
        this.password = password;
        hintText.setText("验证码已发送至" + mobile);
    }

    public String getMobile() {
        return mobile;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Only the code is cleared; the stored mobile and password stay, so getMobile and getPassword
     * still return them after a reset.
     */
    public void reset() {
        codeEdit.setText("");
    }
}
