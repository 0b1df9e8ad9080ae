/*
 * Lets the host user change the account password. One TextWatcher on both fields re-checks the
 * input after every edit and colors and enables the save button. onClick sends the two field
 * values through SettingsManager's http client, but only while the button is clickable. The host's
 * mobile number is shown masked. Success records an analytics event and posts a message with code
 * 107. A failure goes to handleErrorCode when its response code is known, and otherwise posts the
 * server's message with code 104.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.Utils.CommonUtils;

import com.umeng.analytics.MobclickAgent;

/**
 * Changes the host's password. Save is enabled only while both fields have at least 6 characters
 * and the new password passes isValidPassword.
 */
public class PasswordSettingActivity extends BaseActivity {
    private LinearLayout settingView;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    Button saveButton;
    private TextView mobileLabel;


    private InputMethodManager inputMethodManager;

    /**
     * Shared by both fields, so an edit to either one re-checks both.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields are checked by length; the new password is also checked by the rules.
            if (isInputValid() && CommonUtils.isValidPassword(newPasswordInput.getText().toString())) {
                // For example, an old "abc123" and a new "abcdef" pass the length check, and the
                // button turns green only if isValidPassword also accepts "abcdef"; an old "12345"
                // keeps it grey whatever is typed.
                saveButton.setBackgroundColor(getResources().getColor(R.color.color_4db288));
                saveButton.setEnabled(true);
                saveButton.setClickable(true);
            } else {
                saveButton.setBackgroundColor(getResources().getColor(R.color.color_a6a7a7));

                saveButton.setEnabled(false);
                saveButton.setClickable(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        // Used only to hide the soft keyboard when the background view is tapped.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initTitle("密码设置");
        // initListView must come first, because initViews attaches listeners to the views it
        // finds.
        initListView();

        initViews();
    }

    @Override
    protected void initListView() {
        settingView = (LinearLayout) findViewById(R.id.password_setting_view);
        oldPasswordInput = (EditText) findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        saveButton = (Button) findViewById(R.id.save_button);
        mobileLabel = (TextView) findViewById(R.id.account_mobile);

        // The button starts unclickable; the watcher only runs on edits, so it stays off until the
        // first keystroke.
        saveButton.setClickable(false);
        mobileLabel.setText(CommonUtils.maskPhone(AccountManager.getInstance(context).getHostUser().getMobile()));
    }

    @Override
    protected void initViews() {
        // The activity is the click listener for both views; onClick tells them apart by id.
        settingView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Setting an OnClickListener makes an Android view clickable, so clickability is turned
        // off again after the listener is attached.
        saveButton.setClickable(false);
        oldPasswordInput.addTextChangedListener(passwordWatcher);
        newPasswordInput.addTextChangedListener(passwordWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_setting_view:
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.save_button:
                // The isClickable check, not the click itself, decides whether a request is sent,
                // so a click on the grey button does nothing.
                if (saveButton.isClickable()) {
                    String oldPassword = oldPasswordInput.getText().toString();
                    String newPassword = newPasswordInput.getText().toString();
                    submitPasswordChange(oldPassword, newPassword);
                }
                break;
        }
    }

    /**
     * Counts the characters in each field, and both need at least 6, e.g. lengths 6 and 5 give
     * false.
     */
    final boolean isInputValid() {
        int oldPasswordStringLength = getInputLength(oldPasswordInput);
        int newPasswordStringLength = getInputLength(newPasswordInput);
        return oldPasswordStringLength >= 6 && newPasswordStringLength >= 6;
    }

    private int getInputLength(EditText editText) {
        return editText.getText().toString().length();
    }

    private void submitPasswordChange(String oldPassword, String newPassword) {
        // The callback reports back asynchronously; onStart does nothing, so no progress state is
        // shown while waiting.
        SettingsManager.getInstance(context).http.changePassword(oldPassword, newPassword, new IAsyncHttpResultCallback() {
            @Override
            public void onSuccess(Object result) {
                MobclickAgent.onEvent(context, Constants.MaiDian.passwordChangeSuccess);

                String successString = "密码修改成功";

                sendMessage(successString, 107);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(String errorMessage, int responseCode) {
                // Known response codes go to the shared error handling; any other code shows the
                // raw errorMessage with code 104.
                if (CommonUtils.isKnownResponseCode(responseCode)) {
                    handleErrorCode(errorMessage, responseCode);
                } else {
                    sendMessage(errorMessage, 104);
                }
            }
        });
    }
}
