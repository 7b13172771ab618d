/*
 * Click handler for the coupon entry, set anew by every refreshCoupon; it holds the owner,
 * activity and root that the CouponSelectionDialog it creates uses to write back.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

class EntryClickListener implements View.OnClickListener {
    final ChannelCouponInflater owner;
    final Activity activity;
    final View root;

    EntryClickListener(ChannelCouponInflater owner, Activity activity,
                       View root) {
        this.owner = owner;
        this.activity = activity;
        this.root = root;
    }

    /**
     * Opens the coupon picker with the current amount and the current coupon id.
     */
    @Override
    public void onClick(View v) {
        new CouponSelectionDialog(this,
                activity, owner.getPayContext().getAmount(), owner.getPayContext().getCouponId()).show();
    }
}
