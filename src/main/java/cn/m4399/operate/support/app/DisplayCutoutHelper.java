/*
 * On Android P and later, lets a window whose theme sets windowFullscreen draw into display
 * cutouts on the short screen edges, and in portrait also lays content out behind the status bar.
 * The activity and dialog entry points differ only in how they decide portrait. The SDK config
 * flag wins; otherwise the requested orientation of the activity, or of the dialog's owner
 * activity, decides. Both then pass the window to one shared method that checks the theme and sets
 * the window attributes.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.OperateCenter;

/**
 * DisplayCutoutHelper: 刘海/水滴等遮挡位优化
 */
public class DisplayCutoutHelper {

    public static void applyCutoutMode(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            boolean portrait = OperateCenter.getInstance().getConfig().isPortrait()
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            applyShortEdgesCutout(window, portrait);
        }
    }

    public static void applyCutoutMode(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity owner = dialog.getOwnerActivity();
            Window window = dialog.getWindow();
            boolean portrait = OperateCenter.getInstance().getConfig().isPortrait()
                    || (ActivityUtils.isAlive(owner) && owner.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            applyShortEdgesCutout(window, portrait);
        }
    }

    private static void applyShortEdgesCutout(Window window, boolean portrait) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && window != null
                && isFullscreenTheme(window)) {
            WindowManager.LayoutParams params = window.getAttributes();
            // 允许内容延伸到短边的刘海区域
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
            // In portrait, LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content extend under the
            // status bar while keeping layout insets steady as system bars show or hide.
            if (portrait) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    // 读取主题中的布尔属性 windowFullscreen, 为 true 时才处理
    private static boolean isFullscreenTheme(Window window) {
        TypedValue windowFullscreen = new TypedValue();
        TypedArray attributes = window.getContext().getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowFullscreen,
        });
        attributes.getValue(0, windowFullscreen);
        attributes.recycle();
        // If the theme does not define the attribute, the TypedValue keeps a type other than
        // TYPE_INT_BOOLEAN, so the result is false and the window is left as it is.
        return windowFullscreen.type == TypedValue.TYPE_INT_BOOLEAN && windowFullscreen.data != 0;
    }
}
