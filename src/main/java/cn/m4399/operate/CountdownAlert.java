/*
 * Shows a non-cancelable alert on the SDK's current activity and runs a one-second main-looper
 * countdown in its button label until the alert dismisses itself.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * A message the player must acknowledge; its button counts the seconds down and the alert closes
 * by itself when they run out.
 */
class CountdownAlert {
    /**
     * Returns null and shows nothing when the current activity is not alive; otherwise returns the
     * dialog, already showing.
     */
    static AlertDialog show(String message, final String ok, int seconds) {
        Activity activity = SdkContext.getInstance().getActivity();
        if (!ActivityUtils.isAlive(activity)) {
            return null;
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok + " (" + seconds + ")", null)
                .show();
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous Runnable change the count it captures.
        final int[] left = {seconds};
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A dialog that was closed some other way ends the chain of reposts here.
                if (!dialog.isShowing()) return;
                // With seconds 3 the label reads 3, then 2, then 1, and the tick after 1
                // dismisses, about three seconds after showing. A seconds value of 1 or less
                // closes on the first tick.
                if (--left[0] <= 0) {
                    dialog.dismiss();
                    return;
                }
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setText(ok + " (" + left[0] + ")");
                handler.postDelayed(this, 1000);
            }
        }, 1000);
        return dialog;
    }
}
