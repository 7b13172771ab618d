package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Pay config's excess offer: whether an order may pay more than its money, and the tip shown for it.
 */
public class ExcessInfo {
	public final boolean supportExcess;
	public final String excessTip;

	ExcessInfo(JSONObject data) {
		supportExcess = data.optInt("support_excess") == 1;
		excessTip = data.optString("excess_tip");
	}
}
