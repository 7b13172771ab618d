package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ChannelInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.channel.Channel;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The phone-card page: the card page and, while the channel is under maintenance, its tip.
 */
public class PluralCardLayoutInflater extends CardLayoutInflater {

	@Override
	public void inflate(AbsActivity activity, View layout, Channel channel) {
		super.inflate(activity, layout, channel);
		ChannelInfo info = getPayContext().getChannel();
		TextView tip = (TextView) layout.findViewById(ResUtils.getIdId("m4399_pay_card_maintain_tip"));
		tip.setText(info.maintainTip);
		tip.setVisibility(info.maintained ? View.VISIBLE : View.GONE);
	}
}
