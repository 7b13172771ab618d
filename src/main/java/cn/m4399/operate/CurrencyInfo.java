package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The game currency of pay config's "currency": its name and how much of it one yuan buys.
 */
public class CurrencyInfo {
	public final String name;
	public final int rate;

	CurrencyInfo(JSONObject data) {
		JSONObject currency = data.optJSONObject("currency");
		if (currency == null) currency = new JSONObject();
		name = currency.optString("name");
		rate = currency.optInt("rate", 1);
	}

	@NonNull
	@Override
	public String toString() {
		return "Currency{" + name + ", rate=" + rate + '}';
	}
}
