package cn.lanrabex.social.library.multimedia;

import android.content.Context;

/**
 * The filtered camera preview of the match room and chat, closed for good by release().
 */
public class CameraPreview extends CameraRecordPreview {

	public CameraPreview(Context context) {
		super(context);
	}

	public void release() {
		closeCamera();
	}
}
