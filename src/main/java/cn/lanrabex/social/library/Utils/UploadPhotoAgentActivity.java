/*
 * Runs a camera or gallery pick for a caller and hands back a JPEG file path. Entrance starts this
 * activity for result with a boolean extra; onCreate launches the matching system intent, and
 * onActivityResult writes the returned image to the cache directory, sets its path as the result
 * and finishes.
 */
package cn.lanrabex.social.library.Utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 拍照或从相册选图，图片存为文件，结果以 requestCode 2006 返回，extra "dataPath" 为文件路径
 */
public class UploadPhotoAgentActivity extends Activity {
	private static final int REQUEST_CODE = 2006;
	private static final String EXTRA_TAKE_PHOTO = "takePhoto";

	public static class Entrance {
		public static void takePhoto(Activity activity) {
			start(activity, true);
		}

		public static void pickFromAlbum(Activity activity) {
			start(activity, false);
		}

		private static void start(Activity activity, boolean takePhoto) {
			activity.startActivityForResult(new Intent(activity, UploadPhotoAgentActivity.class).putExtra(EXTRA_TAKE_PHOTO, takePhoto), REQUEST_CODE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, such as after rotation, so the picker is not launched a second
		// time.
		if (savedInstanceState == null) {
			// A missing extra reads as false, which opens the gallery picker.
			startActivityForResult(getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false) ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
					: new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			// The millisecond time in the name gives each pick a new file under getCacheDir().
			File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
			try {
				// 相册返回图片 Uri，相机返回缩略图
				Bitmap bitmap = data.getData() != null ? decodeUri(data.getData())
						: (Bitmap) data.getExtras().get("data");
				FileOutputStream out = new FileOutputStream(file);
				// Re-encoded as JPEG at quality 90; the returned path points at this copy, not the
				// source image.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				setResult(RESULT_OK, new Intent().putExtra("dataPath", file.getPath()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs on every path; if the pick was cancelled or saving threw, no result was set and the
		// caller receives RESULT_CANCELED.
		finish();
	}

	private Bitmap decodeUri(android.net.Uri uri) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
