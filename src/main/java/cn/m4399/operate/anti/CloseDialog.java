/*
 * Action dialog that registers a broadcast receiver on its owner activity as soon as it is
 * constructed and dismisses itself when a broadcast with ACTION_CLOSE_SECONDARY arrives, but only
 * while that activity is alive. dismiss unregisters the receiver once and clears the field, so
 * later dismiss calls skip unregistering.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.support.app.ActionDialog;

/** Closes itself when the close-secondary-dialog broadcast is received. */
public class CloseDialog extends ActionDialog {
    /**
     * The package name is joined to the suffix with no separator, so any sender must use this
     * constant to build a matching action.
     */
    public static final String ACTION_CLOSE_SECONDARY =
            AppContext.get().packageName + "close.secondary.dialog";

    private BroadcastReceiver closeReceiver;

    public CloseDialog(@NonNull Activity activity, Builder builder) {
        super(activity, builder);
        setOwnerActivity(activity);
        // Registration happens in the constructor, so the receiver stays registered until dismiss
        // runs, even if the dialog is never shown.
        registerCloseReceiver(activity);
    }

    private void registerCloseReceiver(final Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE_SECONDARY);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Anything thrown while dismissing is caught and printed, so it does not escape
                // from the receiver.
                try {
                    if (ActivityUtils.isAlive(activity)) {
                        dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        activity.registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void initView() {
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (null != closeReceiver) {
            // Unregisters from the owner activity set in the constructor, which is the activity
            // the receiver was registered on.
            getOwnerActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }
}
