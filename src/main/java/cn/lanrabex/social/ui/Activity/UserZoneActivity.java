/*
 * Hosts a UserZoneFragment in R.id.content with the action bar hidden and a translucent window
 * format. The bottom bar's add, message and more buttons all get that fragment as their click
 * listener, so the fragment handles all three. getAddButton lets other code reach the add button
 * view.
 */
package cn.lanrabex.social.ui.Activity;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.ImageView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.ui.Fragment.UserZoneFragment;

public class UserZoneActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_zone);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getSupportActionBar().hide();

		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The constructor argument 1 is passed straight to the fragment.
		UserZoneFragment userSpaceFragment = new UserZoneFragment(1);
		// replace() drops a fragment restored into R.id.content, which the system rebuilt without
		// the type.
		transaction.replace(R.id.content, userSpaceFragment);
		transaction.commit();

		// commit() is asynchronous, but these listeners are the same fragment instance, so they
		// can be wired before the fragment is attached.
		findViewById(R.id.user_space_bottombar_add_btn).setOnClickListener(userSpaceFragment);
		findViewById(R.id.user_space_bottombar_message_btn).setOnClickListener(userSpaceFragment);
		findViewById(R.id.user_space_bottombar_more_btn).setOnClickListener(userSpaceFragment);
	}

	public ImageView getAddButton(){
		return (ImageView)findViewById(R.id.user_space_bottombar_add_btn);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}
}
