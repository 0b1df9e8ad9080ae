/*
 * Base activity that turns on full-screen mode without a title bar during creation. It offers
 * three helpers, each of which writes one string, int or long into a named SharedPreferences file.
 * Each helper opens the file with mode 0 (MODE_PRIVATE), puts the single value, and commits
 * synchronously before returning.
 */
package cn.lanrabex.social.video.record.activity;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * BaseActivity.
 * 
 */
public class VideoBaseActivity extends FragmentActivity {

	/**
	 * Subclasses hold the camera here; this class never opens or releases it.
	 */
	protected Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A window feature has to be requested before any content view is set, so subclasses must
		// call super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	protected void saveString(String fileName, String key, String value) {
		SharedPreferences sharedata = getSharedPreferences(fileName, 0);
		Editor editor = sharedata.edit();
		editor.putString(key, value);
		// commit writes to disk on the calling thread and returns a success flag, which this
		// method ignores.
		editor.commit();
	}

	protected void saveInt(String fileName, String key, int value) {
		SharedPreferences sharedata = getSharedPreferences(fileName, 0);
		Editor editor = sharedata.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	protected void saveLong(String fileName, String key, long value) {
		SharedPreferences sharedata = getSharedPreferences(fileName, 0);
		Editor editor = sharedata.edit();
		editor.putLong(key, value);
		editor.commit();
	}
}
