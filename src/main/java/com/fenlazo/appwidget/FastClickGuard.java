/*
 * Rate-limits clicks with one static timestamp shared by every caller in the process; only
 * accepted calls move the timestamp.
 */
package com.fenlazo.appwidget;

/**
 * 防止重复点击：距上次有效点击不足间隔时间的点击视为重复点击
 */
public class FastClickGuard {

    private static final int MIN_CLICK_DELAY_TIME = 1000;

    private static long lastClickTime;

    public static boolean isFastClick() {
        long currentClickTime = System.currentTimeMillis();
        // Example: after a click accepted at 5000 ms, one at 5800 returns true and leaves the
        // timestamp at 5000, while one at 6000 is accepted. The first call is always accepted
        // because the timestamp starts at 0.
        if (currentClickTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = currentClickTime;
        return false;
    }
}
