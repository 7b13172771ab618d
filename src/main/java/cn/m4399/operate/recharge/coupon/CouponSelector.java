/*
 * Reads the running order and its coupon list from RechargeManager once, in the constructor, so an
 * open list keeps the filter of the channel at that time.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.PayContext;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.RechargeManager;

/**
 * Lists the coupons usable for the amount and the order's channel, first a "no coupon" row; a pick hands the
 * coupon id ("" for none) on and closes the list.
 */
public abstract class CouponSelector extends Dialog {

	/**
	 * Builds a single-choice list in which row 0 is the not-use entry and usable coupon i sits at
	 * row i + 1; both the preselection and the click mapping rely on this.
	 */
	public CouponSelector(Activity activity, final int amount, String id) {
		super(activity);
		final PayContext payContext = RechargeManager.getInstance().getOrder();
		final List<Coupon> usable = RechargeManager.getInstance().getCouponList().filter(new Predicate<Coupon>() {
			@Override
			public boolean test(Coupon coupon) {
				// A coupon is usable when its status is 1 and the order accepts it for this amount
				// and for its current channel.
				return coupon.status == 1 && payContext.matchesAmount(amount, coupon)
					&& payContext.matchesChannel(payContext.getChannelId(), coupon);
			}
		});
		List<String> rows = new ArrayList<>();
		rows.add(ResUtils.getStringById(ResUtils.getStringId("m4399_pay_coupon_not_use")));
		int checked = 0;
		for (Coupon coupon : usable) {
			rows.add(coupon.couponName);
			// An id that matches the second usable coupon checks row 2; an empty or unknown id
			// leaves row 0 checked.
			if (coupon.couponId.equals(id)) checked = rows.size() - 1;
		}
		ListView list = new ListView(activity);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, rows));
		list.setItemChecked(checked, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Row 0 hands on an empty id; any other row hands on the coupon one place earlier
				// in usable.
				onCouponSelected(position == 0 ? "" : usable.get(position - 1).couponId);
				dismiss();
			}
		});
		setTitle(ResUtils.getStringId("m4399_pay_coupon_select_title"));
		setContentView(list);
	}

	public abstract void onCouponSelected(String id);
}
