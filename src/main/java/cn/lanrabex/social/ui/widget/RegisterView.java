/*
 * First registration step. The protocol link opens UserProtocolActivity. Next validates the mobile
 * and password with checkInput, sets activity.isBlocked and requests a type-1 code for the mobile.
 * On success it posts message 103 and calls activity.showRegisterCode with the mobile and
 * password. The static checkInput is also used by LoginSecondVeiw and RetrievePasswordVeiw; each
 * of them posts its own error message and returns false on a failed check.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.ui.Activity.LoginVideoPlayingActivity;
import cn.lanrabex.social.ui.Activity.UserProtocolActivity;

/**
 * 注册页面：手机号和密码，获取验证码后进入验证码页面
 */
public class RegisterView extends RelativeLayout {
    LoginVideoPlayingActivity activity;
    private EditText mobileEdit;
    private EditText passwordEdit;

    public RegisterView(final LoginVideoPlayingActivity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(R.layout.register_view, this);
        mobileEdit = (EditText) findViewById(R.id.register_mobile);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        findViewById(R.id.register_protocol).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, UserProtocolActivity.class));
            }
        });
        findViewById(R.id.register_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both values are final so the anonymous callback below can hand them to
                // showRegisterCode.
                final String mobile = mobileEdit.getText().toString().trim();
                // The password is not trimmed, so leading and trailing spaces count toward its
                // length.
                final String password = passwordEdit.getText().toString();
                if (!checkInput(activity, mobile, password))
                    return;
                // 请求期间屏蔽返回键，验证码页面出现后解除
                activity.isBlocked = true;
                // 验证码类型1为注册
                AccountManager.getInstance(activity).loginHttp.requestAuthcode(mobile, 1, new LoginCallback(activity) {
                    public void onSuccess(Object obj) {
                        // Message 103 is posted before showRegisterCode, in that order, on success
                        // only; on failure, LoginCallback clears isBlocked instead.
                        activity.getHandler().sendEmptyMessage(103);
                        activity.showRegisterCode(mobile, password);
                    }
                });
            }
        });
    }

    /**
     * 手机号11位，密码不少于6位，否则提示(104)
     */
    static boolean checkInput(LoginVideoPlayingActivity activity, String mobile, String password) {
        // Only lengths are checked, and any characters pass. For example, "1380013800" (10 chars)
        // fails on the mobile, while "13800138000" with "12345" fails on the password.
        if (mobile.length() != 11) {
            activity.sendMessage("请输入正确的手机号", 104);
        } else if (password != null && password.length() < 6) {
            activity.sendMessage("密码不能少于6位", 104);
        } else {
            return true;
        }
        // Both failing branches arrive here after posting their message 104.
        return false;
    }

    public void reset() {
        mobileEdit.setText("");
        passwordEdit.setText("");
    }
}
