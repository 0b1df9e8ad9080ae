/*
 * Debounces clicks through one shared timestamp: isFastClick returns true when called less than
 * 500 ms after the last accepted click, and otherwise returns false and accepts the click.
 */
package cn.lanrabex.social.library.Utils;

public class FastClickUtils {

    // 两次点击按钮之间的点击间隔不能少于500毫秒
    private static final int MIN_CLICK_DELAY_TIME = 500;

    /**
     * Starts at 0, so the first call counts as not fast.
     */
    private static long lastClickTime;

    public FastClickUtils() {
    }

    public static synchronized boolean isFastClick() {
        boolean flag = true;

        long currentClickTime = System.currentTimeMillis();
        long timeDifferenceValue = currentClickTime - lastClickTime;

        if (timeDifferenceValue < MIN_CLICK_DELAY_TIME)
            flag = true;
        else {
            flag = false;
            // Only accepted clicks move the timestamp: after a click accepted at 1000, a tap at
            // 1300 is fast and one at 1600 is accepted, both measured from 1000.
            lastClickTime = currentClickTime;
        }
        return flag;
    }
}
