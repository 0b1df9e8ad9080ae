/*
 * Static helpers for video recording: a cached preferences file, screen brightness, turning the
 * display rotation into camera orientation, checking external storage and free space, deleting
 * files, naming videos, and listing supported video sizes. getStorageStatus calls
 * getAvailableStorageBytes, which calls isStorageAvailable, which calls isDcimDirectoryWritable.
 * Each step returns a sentinel value instead of throwing.
 */
package cn.lanrabex.social.video.record.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideoRecordUtil {

    /**
     * Cached after the first call; later calls return it whatever context they pass.
     */
    private static SharedPreferences preferences;

    public static SharedPreferences getPreferences(Context context) {

        if (preferences == null)
            preferences = context.getSharedPreferences("video_preference",
                    Context.MODE_PRIVATE);

        return preferences;
    }

    public static void setScreenBrightness(Window window,
                                           ContentResolver contentResolver) {

        // Applies only when the system is in automatic brightness mode. A missing setting reads as
        // 0, which is manual mode. The 0.7 override affects only this window.
        if (Settings.System.getInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {

            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = 0.7f;
            window.setAttributes(params);
        }
    }

    /**
     * Converts a Surface rotation constant to degrees; any unrecognized value gives 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }


    /**
     * A front camera mirrors its image, so its angle is inverted. Example: orientation 270 with
     * display rotation 90 gives (270+90)%360=0, then (360-0)%360=0. For a back camera with
     * orientation 90 and rotation 270, the result is (90-270+360)%360=180. The computed value is
     * applied to the camera and also returned.
     */
    public static int setCameraDisplayOrientation(Activity activity,
                                                  int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getDisplayRotation(activity);
        int degrees = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (info.orientation + rotation) % 360;
            degrees = (360 - degrees) % 360;
        } else {
            degrees = (info.orientation - rotation + 360) % 360;
        }
        Log.d("=============", "setcameraDisplayOrientation: "+degrees);
        camera.setDisplayOrientation(degrees);
        return degrees;
    }

    /**
     * A read-only mount counts as available only when writability is not required.
     */
    public static boolean isStorageAvailable(boolean requireWritable) {

        boolean result = false;
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (requireWritable) {
                result = isDcimDirectoryWritable();
            } else {
                result = true;
            }
        } else if (requireWritable == false
                && Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            result = true;
        }

        return result;
    }

    /**
     * Creates DCIM under external storage if it is missing. The result is false if the directory
     * cannot be created or cannot be written.
     */
    private static boolean isDcimDirectoryWritable() {
        boolean result = false;
        String dcim = Environment.getExternalStorageDirectory().toString()
                + "/DCIM";

        File directory = new File(dcim);

        if (directory.isDirectory() || directory.mkdirs()) {
            result = directory.canWrite();
        }

        return result;
    }

    /**
     * Returns {width, height} in pixels for the display's current orientation.
     */
    public static int[] getScreenSize(Activity activity) {
        int[] size = new int[2];

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;

        return size;
    }

    /**
     * A null path is logged and ignored. A failed delete is only logged.
     */
    public static void deleteVideo(String videoPath) {

        Log.v("VideoRecordUtil", "Deleting video " + videoPath);

        if (videoPath != null) {

            File file = new File(videoPath);

            if (!file.delete()) {
                Log.v("VideoRecordUtil", "Could not delete " + videoPath);
            }
        }
    }

    public static String formatVideoName(long timeStamp) {
        Date videoDateTaken = new Date(timeStamp);
        // The quoted VID literal is kept as text, and the time is formatted in the default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'VID'_yyyyMMdd_HHmmss");
        String videoDate = dateFormat.format(videoDateTaken);

        return videoDate;
    }

    /**
     * getSupportedVideoSizes returns null when video shares the preview sizes, so preview sizes
     * are used instead. Null parameters give null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static List<Camera.Size> getSupportedVideoSizes(Camera.Parameters cameraParameters) {
        List<Camera.Size> result = null;

        if (cameraParameters != null) {
            if (Build.VERSION.SDK_INT >= 11) {
                result = cameraParameters.getSupportedVideoSizes();

                if (result == null) {
                    result = cameraParameters.getSupportedPreviewSizes();
                }
            } else {
                result = cameraParameters.getSupportedPreviewSizes();
            }
        }

        return result;
    }

    /**
     * Codes: 0 is enough space, 1 is under 10485760 bytes (10 MiB), 2 is storage unavailable, and
     * 3 is a failure to read the card. A false argument skips the check and gives -1, which maps
     * to 2.
     */
    public static int getStorageStatus(boolean isVideoCaptureIntent) {
        int result = 0;
        long availableStorageBytes = isVideoCaptureIntent ? getAvailableStorageBytes()
                : -1;

        if (availableStorageBytes == -1) {
            result = 2;
        } else if (availableStorageBytes == -2) {
            result = 3;
        } else if (availableStorageBytes < 10485760) {
            result = 1;
        }

        return result;
    }

    /**
     * Free bytes are computed as available blocks times block size, both as long. For example,
     * 1000 blocks of 4096 bytes give 4096000, which is under the limit, so the status is 1. The
     * result is -1 when storage is not writable and -2 on an exception.
     */
    private static long getAvailableStorageBytes() {
        long result = -1;

        try {
            if (isStorageAvailable(true)) {
                String dcim = Environment.getExternalStorageDirectory().toString();
                StatFs statFs = new StatFs(dcim);

                long blocks = statFs.getAvailableBlocks();
                long blockSize = statFs.getBlockSize();
                result = blocks * blockSize;
            }
        } catch (Exception e) {
            Log.e("VideoRecordUtil", "Fail to access sdcard", e);
            result = -2;
        }

        return result;
    }
}
