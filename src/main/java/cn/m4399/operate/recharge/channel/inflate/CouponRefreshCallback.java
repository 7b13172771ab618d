/*
 * Completes the coupon reload started when the coupon list dialog closes: it dismisses the loading
 * dialog, then picks a coupon for the current channel and redraws the payment views.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Dialog;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponRepository;

class CouponRefreshCallback implements ResultCallback<Void> {
    final RefreshOnDismiss dismissListener;
    final Dialog dialog;
    final CouponRepository coupons;

    CouponRefreshCallback(
            RefreshOnDismiss dismissListener, Dialog dialog, CouponRepository coupons) {
        this.dismissListener = dismissListener;
        this.dialog = dialog;
        this.coupons = coupons;
    }

    @Override
    public void onResult(OperationResult<Void> result) {
        // The loading dialog is closed before the result is checked, so it goes away on failure
        // too.
        dialog.dismiss();

        // On failure or an empty coupon list the coupon id and views are left unchanged.
        if (result.isSuccess() && coupons.getCoupons().size() > 0) {
            // Pick a coupon for the current channel
            String couponId = RechargeManager.getInstance()
                    .findCouponId(dismissListener.owner.getPayContext().getChannelId());
            dismissListener.owner.getPayContext().setCouponId(couponId);
            dismissListener.owner.refreshViews(dismissListener.root);
            dismissListener.owner.refreshCoupon(dismissListener.activity, dismissListener.root);
        }
    }
}
