/*
 * Subclasses fill a pay layout in inflate using these helpers: initActionBar wires the title bar's
 * return button, initViews writes the order's goods and money, and refreshViews writes the payable
 * sum. Each getter reads RechargeManager's current order, coupon list or config at call time, so
 * the values shown follow whichever order is running then.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.Channel;
import cn.m4399.operate.recharge.coupon.CouponRepository;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * Fills a pay page: its action bar, the order's goods and money, and the sum to pay after the coupon.
 */
public abstract class CouponBase {

	public abstract void inflate(AbsActivity activity, View layout, Channel channel);

	ActionBar initActionBar(final AbsActivity activity, View layout) {
		NavigationBar nav = new NavigationBar(layout);
		nav.setReturnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Return behaves like the back key of the hosting activity.
				activity.onBackPressed();
			}
		});
		return new ActionBar(nav);
	}

	/**
	 * Wraps the bar so the title and tool buttons can be set in one chained call.
	 */
	static class ActionBar {
		final NavigationBar nav;

		ActionBar(NavigationBar nav) {
			this.nav = nav;
		}

		ActionBar setTitle(int title) {
			nav.setTitle(title);
			return this;
		}

		ActionBar setMenu(int layout, View.OnClickListener listener) {
			nav.addToolButton(layout, listener);
			return this;
		}
	}

	/**
	 * The goods and money of the order.
	 */
	void initViews(View layout) {
		// The layout must hold the goods and money text views, because the setText calls below use
		// the lookups unchecked.
		PayContext payContext = getPayContext();
		((TextView) layout.findViewById(ResUtils.getIdId("m4399_pay_tv_goods"))).setText(payContext.getGoods().getName());
		((TextView) layout.findViewById(ResUtils.getIdId("m4399_pay_tv_money"))).setText(
			ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_pay_money_fmt"), payContext.getMoney()));
	}

	/**
	 * The sum to pay, which follows the channel and coupon chosen.
	 */
	void refreshViews(View layout) {
		((TextView) layout.findViewById(ResUtils.getIdId("m4399_pay_tv_payable"))).setText(
			ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_pay_money_fmt"), getPayContext().getPayable()));
	}

	/**
	 * May be null while no recharge is running, so initViews and refreshViews need an order in
	 * place.
	 */
	PayContext getPayContext() {
		return RechargeManager.getInstance().getOrder();
	}

	CouponRepository getCouponPool() {
		return RechargeManager.getInstance().getCouponList();
	}

	PayConfig getChannelModel() {
		return RechargeManager.getInstance().getConfig();
	}
}
