/*
 * Base for HTML dialogs that close together. Each instance registers a broadcast receiver on its
 * owner activity for the user-center close filter, and any close broadcast dismisses it. Clicking
 * the root layout sends that same broadcast, so one click dismisses every open dialog of this kind
 * on the activity, and dismiss unregisters the receiver. The constructor forces the builder to be
 * cancelable, full width and to use the user-center animation and theme, on top of what subclasses
 * set.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * 使用Html页面的对话框基类
 */
public abstract class BaseHtmlCloseDialog extends HtmlDialog {
    private BroadcastReceiver closeReceiver;
    private final boolean cancelOnTouchOutside;

    protected RelativeLayout rootLayout;

    public BaseHtmlCloseDialog(@NonNull Activity activity, boolean cancelOnTouchOutside,
                               String url, final int style, AbsDialog.Builder builder) {
        super(activity, url, style, builder.cancelable(true)
                .animation(ResUtils.getStyleId("m4399.Operate.Anim.UserCenterDialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme")));
        // The owner activity is set before anything else because dismiss and onRootClicked read it
        // later through getOwnerActivity.
        setOwnerActivity(activity);

        registerCloseReceiver(activity);
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    private void registerCloseReceiver(final Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The dialog is dismissed only while the activity is alive, and any error from
                // dismiss is caught and printed so it does not escape the broadcast dispatch.
                try {
                    if (ActivityUtils.isAlive(activity)) {
                        dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(closeReceiver, UserCenterUtils.createCloseFilter());
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        rootLayout = findViewById(ResUtils.getIdId("m4399_ope_id_rl_parent"));
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRootClicked();
            }
        });
        // cancelOnTouchOutside is passed on to UserCenterUtils, which sets the root layout's
        // padding from it.
        UserCenterUtils.applyPadding(rootLayout, cancelOnTouchOutside);
    }

    public void onRootClicked() {
        UserCenterUtils.sendCloseBroadcast(getOwnerActivity());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the field after unregistering makes a second dismiss, such as one triggered by
        // the broadcast this dialog sent itself, skip unregisterReceiver, which throws for a
        // receiver that is no longer registered.
        if (closeReceiver != null) {
            getOwnerActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }
}
