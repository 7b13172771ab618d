package cn.m4399.operate.recharge.channel;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.PayContext;
import cn.m4399.operate.RechargeHandler;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.RechargeStatus;

/**
 * Starts the chosen channel's handler and keeps it, so the pay page can resume it when an outside pay app
 * returns.
 */
public class PayPerformer {
	private static RechargeHandler running;
	private static PayContext runningOrder;

	public static void perform(FragmentActivity activity, PayContext info, ResultCallback<RechargeStatus> callback) {
		running = RechargeHandler.createForChannel(info.getChannelId());
		runningOrder = info;
		running.start(activity, info, callback);
	}

	/**
	 * The handler started for the running recharge through the channel, or null.
	 */
	public static RechargeHandler getHandler(String channelId) {
		PayContext order = RechargeManager.getInstance().getOrder();
		return order != null && order == runningOrder && channelId != null && channelId.equals(order.getChannelId())
			? running : null;
	}
}
