package cn.m4399.operate.recharge.coupon;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A recharge coupon of the user: quota off an order of at least minRecharge; status 1 when it is usable in
 * this game; channels lists the channel ids it is limited to (empty: any).
 */
public class Coupon {
	public String couponId;
	public String couponName;
	public int status;
	public String limitGames;
	public String expireTime;
	public int minRecharge;
	public int quota;
	public String money;
	public String channels = "";

	static Coupon fromJson(JSONObject json) {
		Coupon coupon = new Coupon();
		coupon.couponId = json.optString("id");
		coupon.couponName = json.optString("name");
		coupon.status = json.optInt("status");
		coupon.limitGames = json.optString("games");
		coupon.expireTime = json.optString("expire");
		coupon.minRecharge = json.optInt("min");
		coupon.quota = json.optInt("quota");
		coupon.money = String.valueOf(coupon.quota);
		coupon.channels = json.optString("channels");
		return coupon;
	}

	@NonNull
	@Override
	public String toString() {
		return "Coupon{" + couponId + ", " + couponName + ", " + minRecharge + "-" + quota + ", status=" + status + '}';
	}
}
