/*
 * Shows the user agreement layout; tapping user_protocol_close finishes the activity, returning to
 * the screen beneath it in the back stack.
 */
package cn.lanrabex.social.ui.Activity;

import android.os.Bundle;
import android.view.View;

import cn.lanrabex.social.R;

/**
 * 用户协议
 */
public class UserProtocolActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_protocol);

		findViewById(R.id.user_protocol_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProtocolActivity.this.finish();
			}
		});
	}
}
