/*
 * Reads the window facts the SDK's pages need: the current activity's layout mode, the system
 * status bar height and the display rotation. It also makes activities and dialogs full screen and
 * applies the display-cutout mode to them. The activity comes from SdkContext, and resources and
 * services come from OperateSdk's context.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.app.DisplayCutoutHelper;

/**
 * Window settings of the SDK's pages.
 */
public class ActivityUtil {

    /**
     * Layout mode (ViewGroup.LAYOUT_MODE_*) of the current activity's decor view; 0 without one.
     */
    public static int getLayoutMode() {
        Activity activity = SdkContext.getInstance().getActivity();
        // With no current activity or no window, it falls back to clip-bounds mode.
        if (activity == null || activity.getWindow() == null) return ViewGroup.LAYOUT_MODE_CLIP_BOUNDS;
        return ((ViewGroup) activity.getWindow().getDecorView()).getLayoutMode();
    }

    public static int getStatusBarHeight() {
        Resources res = OperateSdk.getContext().getResources();
        // The status bar height is a platform dimen looked up by name. An id of 0 means the system
        // has no such resource, so the method returns 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    public static int getRotation() {
        WindowManager wm = (WindowManager) OperateSdk.getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    public static void fullScreenActivity(Activity activity) {
        if (activity == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayCutoutHelper.applyCutoutMode(activity);
    }

    public static void fullScreenDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        // The window is stretched to match its parent before the full-screen flag is set, so the
        // dialog covers the screen instead of wrapping its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayCutoutHelper.applyCutoutMode(dialog);
    }
}
