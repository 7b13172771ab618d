/*
 * Base for the user-center dialogs: it fixes the shared builder options, ties each dialog to a
 * close broadcast and makes a tap on the body area send that broadcast. The receiver is registered
 * in the constructor and unregistered in dismiss, so the open dialogs close together when any of
 * them, or BindIdCardFragment, broadcasts close.
 */
package cn.m4399.operate.extension.person;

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
import cn.m4399.operate.extension.index.UserCenterUtils;
import cn.m4399.operate.support.app.AbsDialog;

abstract class UserCenterDialog extends AbsDialog {

    // 显示对话框之后，用于关闭的广播接收器，对话框消失之后请及时注销
    private BroadcastReceiver receiver;

    protected RelativeLayout parentLayout;

    UserCenterDialog(@NonNull final Activity activity, Builder builder) {
        super(activity, builder
                .cancelable(true)
                .animation(ResUtils.getStyleId("m4399.Operate.Anim.UserCenterDialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme"))
        );

        // Set before registering, since dismiss unregisters through getOwnerActivity.
        setOwnerActivity(activity);
        registerDismissReceiver(activity);

    }

    private void registerDismissReceiver(final Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Dismisses only while the activity is alive; errors are printed rather than
                    // thrown out of onReceive.
                    if (ActivityUtils.isAlive(activity)) {
                        dismiss();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };
        activity.registerReceiver(
                receiver, UserCenterUtils.createCloseFilter()
        );
    }

    /**
     * 初始化布局
     */
    @Override
    protected void initViews() {
    }

    /**
     * 初始化视图事件
     */
    @Override
    protected void initContentView() {
        // 对话框主体区域，提供点击关闭的额外处理
        parentLayout = findViewById(ResUtils.getIdId("m4399_ope_id_rl_parent"));
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOnTap();
            }
        });

        // Always the layout without back padding, unlike BindIdCardFragment, which passes its
        // showBack flag.
        UserCenterUtils.applyPadding(parentLayout, false);
    }

    /**
     * Only sends the broadcast; this dialog closes through its own receiver, as the others do.
     */
    protected void closeOnTap() {
        UserCenterUtils.sendCloseBroadcast(getOwnerActivity());
    }

    /**
     * 对话框即将消失，最后回调，并取消注册广播接收器。
     */
    @Override
    public void dismiss() {
        super.dismiss();
        // Nulled after unregistering so a second dismiss does not unregister again, which Android
        // rejects with IllegalArgumentException.
        if (null != receiver) {
            getOwnerActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
