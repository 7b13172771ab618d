package cn.m4399.operate.component;

import android.app.Activity;

/**
 * Vertical offset of a top bubble: the status bar height it has to clear.
 */
public class BubbleOffset {

    public static int calc(boolean always, Activity activity) {
        return ScreenUtils.getStatusBarHeight(always, activity);
    }
}
