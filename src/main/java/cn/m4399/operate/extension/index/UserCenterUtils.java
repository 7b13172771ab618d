/*
 * Provides shared helpers for the user-center dialogs: converting dp to pixels, reading the
 * configured orientation and padding the root layout so the panel sits at the right in landscape
 * or lower down in portrait. It also defines a close broadcast action, with one helper that sends
 * it and one that builds the matching intent filter.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;

public class UserCenterUtils {

    public static int dp2px(int dp) {
        // Uses the current display density and truncates the result, so 10 dp at density 1.5 gives
        // 15 px and 16 dp at density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ResUtils.getResources().getDisplayMetrics());
    }

    public static boolean isPortrait() {
        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        // Only the two portrait constants count as portrait; any other configured value is handled
        // as landscape.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public static void applyPadding(View rootLayout, boolean isNatural) {
        // The empty listener makes the container clickable, so a tap inside the panel is consumed
        // there and does not reach the root layout.
        rootLayout.findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if (isNatural) {
            return;
        }

        boolean isPortrait = isPortrait();

        int screenWidth = ResUtils.getScreenWidth();
        int screenHeight = ResUtils.getScreenHeight();

        // Width and height are ordered by the configured orientation rather than the current
        // screen dimensions. On a 1080x1920 screen, portrait gives a top padding of 1920*3/16 =
        // 360, and landscape gives a left padding of 1920*7/16 = 840.
        int baseWidth = isPortrait ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
        int baseHeight = isPortrait ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);

        // Landscape shifts the panel to the right, portrait pushes it down
        int paddingLeft = baseWidth * 7 / 16;
        int paddingTop = baseHeight * 3 / 16;

        if (isPortrait) paddingLeft = 0;
        if (!isPortrait) paddingTop = 0;

        rootLayout.setPadding(paddingLeft, paddingTop, 0, 0);
    }

    /**
     * Built from the app's package name, so the action is specific to the host app; the sender and
     * the filter share this single constant, so they always match.
     */
    private static final String CLOSE_ACTION = AppContext.get().packageName + "close.user.center.html.dialog";

    public static void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(CLOSE_ACTION));
    }

    public static IntentFilter createCloseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        return filter;
    }
}
