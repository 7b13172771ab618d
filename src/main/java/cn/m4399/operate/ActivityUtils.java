/*
 * Answers the yes/no questions the SDK asks before it acts: whether a context is a live activity,
 * whether a network is connected, whether an intent resolves, and whether the game box or WeChat
 * app is installed. Checks that need a context use the one OperateSdk holds.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ActivityUtils {
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * The context is an activity that is neither finishing nor destroyed.
     */
    public static boolean isAlive(Context context) {
        // A context that is not an activity, such as the application context, always counts as not
        // alive.
        if (!(context instanceof Activity)) return false;
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isValid(Context context) {
        return isAlive(context);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) OperateSdk.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isResolvable(Intent intent) {
        // Flags of 0 let any matching activity count, not only those in the default category.
        return OperateSdk.getContext().getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * The app of the package takes intents of the action.
     */
    public static boolean canHandle(String action, String packageName) {
        return isResolvable(new Intent(action).setPackage(packageName));
    }

    public static boolean isGameBoxInstalled() {
        return isInstalled(GAME_BOX_PACKAGE);
    }

    public static boolean isWechatInstalled() {
        return isInstalled(WECHAT_PACKAGE);
    }

    private static boolean isInstalled(String packageName) {
        try {
            // The package is looked up by name; NameNotFoundException is how an uninstalled
            // package shows.
            OperateSdk.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
