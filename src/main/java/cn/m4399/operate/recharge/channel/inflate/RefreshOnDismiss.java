/*
 * Reloads the coupon list when the coupon list dialog closes, showing a loading dialog until
 * CouponRefreshCallback gets the result.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.recharge.coupon.CouponRepository;

class RefreshOnDismiss implements DialogInterface.OnDismissListener {
    final ChannelCouponInflater owner;
    final Activity activity;
    final View root;

    RefreshOnDismiss(ChannelCouponInflater owner, Activity activity, View root) {
        this.owner = owner;
        this.activity = activity;
        this.root = root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final CouponRepository coupons = RechargeManager.getInstance().getCouponList();
        ProgressDialog loading = ProgressDialog.show(
                activity, ResUtils.getStringId("m4399_ope_loading"));
        // The request uses the current order parameters from PayContext, and the loading dialog is
        // passed along so the callback can close it whatever the outcome.
        coupons.requestCoupons(owner.getPayContext().getOrderParams(), new CouponRefreshCallback(
                this, loading, coupons));
    }
}
