// Stands in for a ShareSDK platform (a sign-in/share service no registry serves): showUser signs in
// as the user set by the system properties sharesdk.userId, sharesdk.token, sharesdk.userName and
// sharesdk.userIcon (no sharesdk.userId: it fails); share completes with the shared fields.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Platform {
	private static final int ACTION_USER_INFOR = 8, ACTION_SHARE = 9;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public boolean isValid() {
		return db.userId != null;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disabled) {
	}

	public void showUser(String account) {
		db.userId = System.getProperty("sharesdk.userId");
		if (db.userId == null) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no sharesdk.userId set"));
			return;
		}
		db.token = System.getProperty("sharesdk.token", "");
		db.userName = System.getProperty("sharesdk.userName", "");
		db.userIcon = System.getProperty("sharesdk.userIcon", "");
		listener.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>());
	}

	public void share(ShareParams params) {
		listener.onComplete(this, ACTION_SHARE, params.fields);
	}

	public void removeAccount() {
		db.userId = db.token = db.userName = db.userIcon = null;
	}

	public static class ShareParams {
		final HashMap<String, Object> fields = new HashMap<String, Object>();

		public void setShareType(int shareType) {
			fields.put("shareType", shareType);
		}

		public void setTitle(String title) {
			fields.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			fields.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			fields.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			fields.put("imageUrl", imageUrl);
		}

		public void setImageData(Bitmap imageData) {
			fields.put("imageData", imageData);
		}

		public void setImagePath(String imagePath) {
			fields.put("imagePath", imagePath);
		}

		public void setUrl(String url) {
			fields.put("url", url);
		}
	}
}
