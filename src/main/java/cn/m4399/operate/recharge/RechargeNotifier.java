package cn.m4399.operate.recharge;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateSdk;

/**
 * Remembers the channel of the last order placed, and recommends it for the next recharge.
 */
public class RechargeNotifier {
	private static final String PREFS = "m4399_pay_channel";
	private static final String KEY_LAST = "last_channel";

	private static SharedPreferences prefs() {
		return OperateSdk.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void notifyOrder(String channel) {
		prefs().edit().putString(KEY_LAST, channel).apply();
	}

	/**
	 * The last channel ordered through, else the given default.
	 */
	public static String getRecommendedChannel(String defaultChannel) {
		return prefs().getString(KEY_LAST, defaultChannel);
	}
}
