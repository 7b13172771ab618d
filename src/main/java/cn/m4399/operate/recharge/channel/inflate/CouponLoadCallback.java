/*
 * Receives the coupon task status queried when no coupon is available, and shows the entry's
 * obtain link only if that status reports availability, wiring its click to the coupon list
 * dialog.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.Tasks;
import cn.m4399.operate.ResUtils;

class CouponLoadCallback implements ResultCallback<Tasks.Status> {
    final ChannelCouponInflater owner;
    final View entry;
    final Activity activity;
    final View root;

    CouponLoadCallback(ChannelCouponInflater owner, View entry,
                       Activity activity, View root) {
        this.owner = owner;
        this.entry = entry;
        this.activity = activity;
        this.root = root;
    }

    @Override
    public void onResult(OperationResult<Tasks.Status> result) {
        TextView couponObtain = ((TextView) entry.findViewById(
                ResUtils.getIdId("m4399_pay_coupon_obtain")));
        couponObtain.setVisibility(result.getData().available ? View.VISIBLE : View.GONE);
        // The listener is attached even when the link is hidden, and carries this callback so the
        // click can reach the activity, owner and root.
        couponObtain.setOnClickListener(new CouponObtainClickListener(this));
    }
}
