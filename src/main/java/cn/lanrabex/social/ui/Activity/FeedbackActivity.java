/*
 * Collects feedback text, keeps the send button enabled only while the input is non-empty, and
 * sends the text through SettingsManager's http client after removing emoji. A progress bar shows
 * while the request is out. Success clears the input and finishes the activity, and failure hides
 * the bar and keeps the text for another try.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.Utils.EmojiFilterUtil;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;

public class FeedbackActivity extends BaseActivity implements TextWatcher {
	private LinearLayout feedbackView;
	EditText contentInput;
	private TextView sendButton;
    private ProgressBar progressBar;
	private InputMethodManager inputMethodManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		context = FeedbackActivity.this;
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		initTitle("意见反馈");
		initListView();
		initViews();
	}

	@Override
	protected void initListView() {
		feedbackView = (LinearLayout) findViewById(R.id.feedback_view);
		contentInput = (EditText) findViewById(R.id.feedback_content);
		sendButton = (TextView) findViewById(R.id.send_feedback);
        progressBar = (ProgressBar) findViewById(R.id.feedback_progress);
	}

	@Override
	protected void initViews() {
		feedbackView.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		contentInput.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_view:
			// Tapping the background container hides the soft keyboard.
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.send_feedback:
            // The request goes out only when UIUtil reports a network, and the progress bar
            // appears right after the asynchronous call is issued, before any reply.
            if(UIUtil.checkNetworkAvailable(FeedbackActivity.this)){
                sendFeedback(contentInput.getText().toString(), FeedbackActivity.this);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
			break;
		}
	}

	private void sendFeedback(String feedbackContentOld, final Context context) {
		LogUtil.logInfo("FeedbackActivity", "feedbackContentOld == " + feedbackContentOld);
		String  feedbackContent = feedbackContentOld;
		// Emoji are stripped only when containsEmoji finds one; otherwise the text is sent as
		// typed.
		if(EmojiFilterUtil.containsEmoji(feedbackContentOld)){
			feedbackContent = EmojiFilterUtil.filterEmoji(feedbackContentOld);
		}

		LogUtil.logInfo("FeedbackActivity", "feedbackContent Filter == " + feedbackContent);
		// Uses the activity's context field, not the context parameter.
		SettingsManager
				.getInstance(FeedbackActivity.this.context).http
				.sendFeedback(feedbackContent,
						new IAsyncHttpResultCallback() {

							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess(Object result) {
								sendMessage("发送成功",
										107);
								findViewById(R.id.feedback_progress).setVisibility(
										View.GONE);
								// Clearing the input also fires onTextChanged, which disables the
								// send button before finish.
								contentInput.setText("");
                                finish();
							}

							@Override
							public void onFailure(String errMsg, int errCode) {
								handleErrorCode(errMsg, errCode);
								// The typed text is left in place so the user can press send
								// again.
								progressBar.setVisibility(View.GONE);

							}
						});
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// Any character, including spaces, enables the button; an empty field disables it and
		// greys its text.
		if (contentInput.getText().toString().length() > 0) {
			sendButton.setEnabled(true);
			sendButton.setTextColor(getResources().getColor(R.color.color_ffffffff));
		} else {
			sendButton.setEnabled(false);
			sendButton.setTextColor(getResources().getColor(R.color.color_b3b3b3));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
