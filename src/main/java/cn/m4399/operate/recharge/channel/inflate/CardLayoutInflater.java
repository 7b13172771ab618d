package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

import cn.m4399.operate.recharge.channel.Channel;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The card page: titled with the card channel's name, the order, and the serial and password fields the
 * confirm reads.
 */
public class CardLayoutInflater extends CouponBase {

	@Override
	public void inflate(AbsActivity activity, View layout, Channel channel) {
		initActionBar(activity, layout).nav.setTitle(getPayContext().getChannel().name);
		initViews(layout);
		refreshViews(layout);
	}
}
