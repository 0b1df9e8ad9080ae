/*
 * Mobile-number login page shown inside LoginVideoPlayingActivity. A tap on the button reads both
 * fields and validates them with RegisterView.checkInput, which posts its own error text. It then
 * calls loginByMobile with type 1, the mobile, the password and the device id. The LoginCallback
 * posts the start and failure messages, and its onSuccess hands the returned HostUser to
 * activity.onLoggedIn. reset empties both fields.
 */
package cn.lanrabex.social.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.ui.Activity.LoginVideoPlayingActivity;

/**
 * 手机号登录页面
 */
public class LoginSecondVeiw extends RelativeLayout {
    LoginVideoPlayingActivity activity;
    private EditText mobileEdit;
    private EditText passwordEdit;

    public LoginSecondVeiw(final LoginVideoPlayingActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.login_second_view, this);
        mobileEdit = (EditText) findViewById(R.id.login_mobile);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the mobile is trimmed; spaces in the password are sent as typed.
                String mobile = mobileEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                // A failed check has already posted its message, so the click just stops here.
                if (!RegisterView.checkInput(activity, mobile, password))
                    return;
                // 登录类型1为手机号
                AccountManager.getInstance(activity).loginHttp.loginByMobile(1, mobile, password,
                        DeviceInfo.getDeviceUniqueId(activity), new LoginCallback(activity) {
                            public void onSuccess(Object obj) {
                                // The success result is cast to HostUser and passed straight to
                                // the activity.
                                activity.onLoggedIn((HostUser) obj);
                            }
                        });
            }
        });
    }

    public void reset() {
        mobileEdit.setText("");
        passwordEdit.setText("");
    }
}
