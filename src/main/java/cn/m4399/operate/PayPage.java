package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.recharge.channel.PayPerformer;
import cn.m4399.operate.recharge.channel.inflate.CouponBase;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * A channel's pay page: its layout, the inflater that fills it, the confirm button's label and listener.
 */
public abstract class PayPage {
	protected int layoutId;
	protected CouponBase inflater;
	protected int label;
	protected OnConfirmListener listener;
	private String channelId;

	public interface OnConfirmListener {
		void onConfirm(AbsActivity activity, View parent, PayContext info, ResultCallback<RechargeStatus> callback);
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public CouponBase getInflater() {
		return inflater;
	}

	public int getLabel() {
		return label;
	}

	public OnConfirmListener getListener() {
		return listener;
	}

	/**
	 * The handler paying through this page's channel, once the confirm started one.
	 */
	public RechargeHandler getHandler() {
		return PayPerformer.getHandler(channelId);
	}
}
