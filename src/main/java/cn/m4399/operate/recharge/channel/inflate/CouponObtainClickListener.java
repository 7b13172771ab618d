/*
 * Opens the coupon list dialog at the configured more-coupons URL after reporting an event, and
 * arranges for the payment view to refresh when that dialog closes.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

import cn.m4399.operate.SdkContext;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.EventReporter;

class CouponObtainClickListener implements View.OnClickListener {
    final CouponLoadCallback callback;

    CouponObtainClickListener(CouponLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        EventReporter.report(41);

        CouponListDialog dialog = new CouponListDialog(
                callback.activity,
                SdkContext.get().getConfig().moreCouponUrl);

        dialog.show();
        // Attached after show; the refresh runs once the dialog is dismissed.
        callback.owner.refreshOnDismiss(callback.activity, callback.root, dialog);
    }
}
