/*
 * Password recovery page with three fields. Get-code validates only the mobile and requests a
 * type-2 code, posting message 107 on success. Submit reads the mobile again and checks it with
 * the new password, then calls registerByMobile with type 2, the trimmed code and the device id.
 * On success the returned HostUser goes to onLoggedIn, so a reset also logs the user in. reset
 * empties all three fields.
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
 * 找回密码页面：手机号收到验证码后设置新密码并登录
 */
public class RetrievePasswordVeiw extends RelativeLayout {
    LoginVideoPlayingActivity activity;
    private EditText mobileEdit;
    private EditText codeEdit;
    private EditText passwordEdit;

    public RetrievePasswordVeiw(final LoginVideoPlayingActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.retrieve_password_view, this);
        mobileEdit = (EditText) findViewById(R.id.retrieve_mobile);
        codeEdit = (EditText) findViewById(R.id.retrieve_code);
        passwordEdit = (EditText) findViewById(R.id.retrieve_password);
        findViewById(R.id.retrieve_get_code).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString().trim();
                // Passing null as the password makes checkInput check the mobile alone.
                if (!RegisterView.checkInput(activity, mobile, null))
                    return;
                // 验证码类型2为找回密码
                AccountManager.getInstance(activity).loginHttp.requestAuthcode(mobile, 2, new LoginCallback(activity) {
                    public void onSuccess(Object obj) {
                        // Message 107 shows that the code was sent; the code field itself is not
                        // touched.
                        activity.sendMessage("验证码已发送", 107);
                    }
                });
            }
        });
        findViewById(R.id.retrieve_submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The mobile is read again at submit, so a number edited after requesting the code
                // is the one sent with it.
                String mobile = mobileEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                if (!RegisterView.checkInput(activity, mobile, password))
                    return;
                // 操作类型2为重设密码
                AccountManager.getInstance(activity).loginHttp.registerByMobile(2, mobile, password,
                        codeEdit.getText().toString().trim(), DeviceInfo.getDeviceUniqueId(activity),
                        new LoginCallback(activity) {
                            public void onSuccess(Object obj) {
                                // A successful reset is handled the same way as a login.
                                activity.onLoggedIn((HostUser) obj);
                            }
                        });
            }
        });
    }

    public void reset() {
        mobileEdit.setText("");
        codeEdit.setText("");
        passwordEdit.setText("");
    }
}
