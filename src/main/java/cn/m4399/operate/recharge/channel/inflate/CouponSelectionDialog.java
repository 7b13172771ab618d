/*
 * Coupon picker opened from the coupon entry; a chosen id is stored in PayContext, then the coupon
 * entry and the rest of the views are redrawn.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;

import cn.m4399.operate.recharge.coupon.CouponSelector;

class CouponSelectionDialog extends CouponSelector {
    final EntryClickListener entry;

    CouponSelectionDialog(EntryClickListener entry, Activity activity,
                          int amount, String id) {
        super(activity, amount, id);
        this.entry = entry;
    }

    @Override
    public void onCouponSelected(String id) {
        entry.owner.getPayContext().setCouponId(id);
        entry.owner.refreshCoupon(entry.activity, entry.root);
        entry.owner.refreshViews(entry.root);
    }
}
