package cn.lanrabex.social.library.Utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;

public class ToastUtils {
	
	/**
	 * Replaces the toast's default view with a white-text TextView on the rounded background and
	 * centers it on screen. The toast is returned unshown, so the caller must call show().
	 */
	public static Toast makeToast(Context context,String message,int duration){
		Toast toast = Toast.makeText(context, message, duration);
		TextView text = new TextView(context);
		text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		text.setGravity(Gravity.CENTER_VERTICAL);
		// These padding values are raw pixels, not dp, so the toast's visual padding changes with
		// screen density.
		text.setPadding(40, 80, 40, 40);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shap_corners_toast));
		toast.setView(text);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

}
