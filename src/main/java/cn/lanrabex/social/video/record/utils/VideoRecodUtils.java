/*
 * Prepares storage for recording by creating a nested directory chain under external storage, then
 * passes the context on to AndroidUtils.init.
 */
package cn.lanrabex.social.video.record.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * @ClassName: VideoRecodUtils
 * @Description: 录制、处理录制的辅助类
 */
public class VideoRecodUtils {

	public static final String TAG = VideoRecodUtils.class.getSimpleName();

	public static void init(Context context) {

		createVideoDirs();
		
		AndroidUtils.init(context);
	}
	
	/**
	 * Creates any required video directories.
	 */
	public static void createVideoDirs() {

		String rootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		// Each mkdir makes only one level, so parents are created before children in this order.
		File file = new File(rootPath + "/face");
		if (!file.exists()) {
			file.mkdir();
		}

		file = new File(rootPath+"/face/tmp");
		if (!file.exists()) {
			file.mkdir();
		}
		
		file = new File(rootPath+"/face/tmp/.video");
		if (!file.exists()) {
			file.mkdir();
		}
		
		// The empty .nomedia marker goes inside the hidden .video folder, and an IOException while
		// creating it is caught and ignored, so this method does not throw for it.
		file = new File(rootPath+"/face/tmp/.video", ".nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
	}
}
