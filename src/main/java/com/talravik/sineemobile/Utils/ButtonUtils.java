/*
 * Rate-limits taps for the whole app. One static timestamp is shared by every caller, so an
 * accepted tap on one button also blocks other buttons for ms.
 */
package com.talravik.sineemobile.Utils;

/**
 * 防止按钮快速连续点击
 */
public class ButtonUtils {
    private static long lastClickTime = 0;

    /**
     * @param ms 两次点击的最小间隔
     * @return 距上次有效点击超过ms时返回true，并记录本次点击
     */
    public static boolean isNotFastDoubleClick(long ms) {
        long time = System.currentTimeMillis();
        // The test is strict and rejected taps do not reset the timer. With ms 500 and a tap
        // accepted at 1000, a tap at 1500 is rejected and one at 1501 passes.
        if (time - lastClickTime > ms) {
            lastClickTime = time;
            return true;
        }
        return false;
    }
}
