/*
 * Static helpers with no shared state. They cover format checks for phone numbers, passwords,
 * names and text, and display formatting for masked phone numbers and counts in units of 万. They
 * also handle bitmap work (file decode, round crop, YUV frame to Bitmap through yuvToRgb), lookup
 * of the current process name, soft keyboard hiding, a check against known response codes from
 * Constants, and joining user ids from a list. Each method works only on its arguments and Android
 * services, so they can be called in any order.
 */
package cn.lanrabex.social.library.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.bean.UserInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class CommonUtils {
    /**
     * 判断给定的字符串是不是一个手机号码
     *
     * @return
     */

    public static boolean isPhoneNumber(String text) {
        if (TextUtils.isEmpty(text))
            return false;

        // matches() needs the whole string to fit: a 1 then exactly ten digits, 11 characters in
        // all, so 12345678901 passes while a leading + or any space fails.
        return text.matches("^[1]\\d{10}");
    }


    /**
     * 密码长度为6-20位数字和字母的组合
     *
     * @param text
     * @return
     */
    public static boolean isValidPassword(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        // Only ASCII letters and digits, 6 to 20 of them, are allowed, and a mix is not required:
        // 123456 passes, while abc12 (five characters) and abc_123 (underscore) fail.
        return text.matches("^[A-Za-z0-9]{6,20}");
    }

    /**
     * 用户名长度 : 限制在1-8个字符之间
     *
     * @param text
     * @return
     */
    public static boolean isNameWithinLength(String text) {
        // Length is counted in UTF-16 units, so a character outside the BMP, such as an emoji,
        // counts as two of the eight.
        if (TextUtils.isEmpty(text) || text.length() > 8)
            return false;

        return true;
    }

    /**
     * 判断字符串一定包含英文或者数字或者中文
     *
     * @param text
     * @return
     */
    public static boolean containsWordOrDigit(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        // \w already covers ASCII letters, digits and underscore, so a lone _ passes; the dot does
        // not match line breaks, so text holding a newline fails even when it has letters.
        return text.matches("^.*[\\u4e00-\\u9fa5\\d\\w].*$");
    }


    /**
     * 将一个图片文件解码成Bitmap
     *
     * @param file 文件路径
     * @return Bitmap
     */
    public static Bitmap decodeBitmapFile(String file) {
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Returns null if the file is missing or BitmapFactory cannot decode it; the stream,
            // once opened, is closed in finally either way.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 屏蔽用户 的手机号码
     */
    public static String maskPhone(String phoneNumber) {

        String phone = phoneNumber;

        if (phoneNumber == null || phoneNumber.length() < 10)
            return phone;
        StringBuilder sb = new StringBuilder();
        char[] tempChar = phoneNumber.toCharArray();
        // Keeps the first three characters, puts four asterisks over indexes 3 to 6, then copies
        // from index 7; the count uses sb.length(), which is 7 at that point, so the whole
        // remainder is copied. For example, 12345678901 becomes 123****8901, and null or anything
        // under 10 characters comes back unchanged.
        sb.append(tempChar, 0, 3);
        sb.append("****");
        sb.append(tempChar, 7, tempChar.length - sb.length());
        phone = sb.toString();

        return phone;
    }

    /**
     * 绘制圆角
     *
     * @param bitmap
     * @return
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Both corner radii are half the width, so a square input yields a circle; the grey fill
        // only supplies opaque coverage, and with SRC_IN the source is then drawn only where that
        // shape was painted, leaving the rest transparent.
        canvas.drawRoundRect(rectF, bitmap.getWidth() / 2, bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 获取当前运行中的进程名和pid
     *
     * @param context
     * @return
     */
    public static String getCurrentProcessInfo(Context context) {

        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Finds this process by pid among the running app processes; if none matches, the name
        // stays null and the result reads like "null  1234", with name and pid joined by two
        // spaces.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        LogUtil.logError("tag", String.format("当前进程名为：%s进程pid为：%s", processName, pid + ""));
        return processName + "  " + pid;
    }

    /**
     * 获取当前运行中的进程名
     *
     * @param context
     * @return
     */
    public static String getCurrentProcessName(Context context) {

        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Same lookup as getCurrentProcessInfo, returning only the name, which is null when the
        // pid is not listed.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        LogUtil.logError("tag", String.format("当前进程名为：%s进程pid为：%s", processName, pid + ""));
        return processName;
    }

    /**
     * 当软键盘状态未指定时，隐藏输入法键盘
     *
     * @param activity
     * @param content
     */
    public static void hideKeyboardIfHidden(Activity activity, View content) {
        // softInputMode holds both the state and the adjust flags, so the equality test passes
        // only when the whole value equals SOFT_INPUT_STATE_UNSPECIFIED, not when any adjust mode
        // is set.
        if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
        }
    }


    /**
     * YUV 视频裸流 转 视频Bitmap
     *
     * @param data
     * @param width
     * @param height
     * @return
     */
    public static Bitmap yuvToBitmap(byte[] data, int width, int height) {

        Bitmap bitmap = null;

        if (data != null) {
            // Null data gives null; data must hold at least width*height*3/2 bytes for yuvToRgb,
            // and the RGB_565 result drops the alpha set there.
            int[] colors = new int[width * height];
            yuvToRgb(colors, data, width, height);
            bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.RGB_565);
        }

        return bitmap;
    }

    public static void yuvToRgb(int[] rgb, byte[] yuv, int width, int height) {
        final int frameSize = width * height;
        int index = 0;
        int yIndex = 0;
        int v = 0;
        int u = 0;
        int uvpIdx;
        for (int j = 0; j < height; j++) {
            // Reads an NV21-style layout: a full Y plane of width*height bytes, then interleaved V
            // and U bytes at half resolution, with one chroma row per two image rows (j >> 1) and
            // one V,U pair per two pixels.
            uvpIdx = frameSize + (j >> 1) * width;
            u = 0;
            v = 0;
            for (int i = 0; i < width; i++, yIndex++) {
                int y = (0xff & ((int) yuv[yIndex])) - 16;
                if (y < 0)
                    y = 0;
                if ((i & 1) == 0) {
                    v = (0xff & yuv[uvpIdx++]) - 128;
                    u = (0xff & yuv[uvpIdx++]) - 128;
                }
                // Fixed-point conversion with factors scaled by 1024, e.g. 1192 for 1.164 and 1634
                // for 1.596. Y=235 with U=V=128 gives y=219 and 1192*219=261048, which becomes 254
                // on each channel after the shift by 10.
                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);
                r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
                g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
                b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
                // Values are clamped to 0..262143 (18 bits); r << 6, g >> 2 and b >> 10 each move
                // the top 8 bits into the red, green and blue bytes, and alpha is forced to 0xff.
                rgb[index++] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff) | 0xff000000;
            }
        }
    }

    /**
     * 是否是已知的返回返回码，true表示是 ，false表示否
     *
     * @return
     */
    public static boolean isKnownResponseCode(int responseCode) {

        return responseCode == Constants.HttpResponseCode.code232 ||
                responseCode == Constants.HttpResponseCode.code233 ||
                responseCode == Constants.HttpResponseCode.code234 ||
                responseCode == Constants.HttpResponseCode.code236 ||
                responseCode == Constants.HttpResponseCode.code237;
    }

    /**
     * 格式化数字显示
     *
     * @param count
     * @return
     */
    public static String formatCount(int count) {

        String time = null;

        // Trace: 0 or less gives 0, and up to 9999 gives the plain number; 10000 to 10999 gives
        // 1万. 12345 gives 1.2345, whose first decimal digit makes 1.2万 (truncated, not rounded),
        // and 20000 gives 2.0万. From 100000 on only whole 万 are shown, so 123456 gives 12万.
        if (count <= 0) {
            time = "0";
        } else if (count > 0 && count <= 9999) {
            time = String.valueOf(count);

        } else if (count > 9999 && count < 11000) {
            time = "1万";
        } else if (count >= 11000 && count <= 99999) {
            String intPart = String.valueOf(count / 10000);
            String decimalPart = String.valueOf(count / 10000.00d).split("\\.")[1].substring(0, 1);
            time = intPart + "." + decimalPart + "万";
        } else {
            time = String.valueOf(count / 10000) + "万";
        }

        return time;
    }


    /**
     * 将集合中的 关注用户id 进行拼接（从末尾开始，最多120个）
     *
     * @param followUserIdList
     * @return
     */
    public static String joinUserIds(List<UserInfo> followUserIdList) {
        if (followUserIdList == null || followUserIdList.size() <= 0)
            return "";
        StringBuffer sb = new StringBuffer();

        // Walks from the last element backward and stops once 120 elements have been looked at;
        // entries whose id is 0 are skipped but still count, so fewer than 120 ids may come out.
        // For example, ids 10, 20, 30 in that order give "30,20,10".
        for (int i = followUserIdList.size() - 1; i >= 0; i--) {
            if (followUserIdList.size() - 1 - i == 120)
                break;
            UserInfo userInfo = followUserIdList.get(i);
            if (userInfo.getUserId() != 0) {
                sb.append(userInfo.getUserId()).append(",");
            }
        }

        if (sb.length() == 0)
            return "";

        // Drops the trailing comma; when every id was 0, the empty check above has already
        // returned "".
        return sb.substring(0, sb.length() - 1);
    }
}
