/*
 * Returns the default display's size in pixels, using whichever API the running platform level
 * offers.
 */
package cn.lanrabex.social.video.beautify.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 窗口信息获取工具
 */
public class WindowUtils {
    /**
     * 获取窗口大小
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getWindowSize(Context context) {
        Point point = new Point();
        // API 13 and above uses Display.getSize. The three conditions together cover every SDK
        // level, so the point is always filled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getSize(point);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            point.set(display.getWidth(), display.getHeight());
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            // On level 8 and below, the size comes from the context's resource display metrics
            // instead of the WindowManager.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            point.set(dm.widthPixels, dm.heightPixels);
        }
        return point;
    }

}
