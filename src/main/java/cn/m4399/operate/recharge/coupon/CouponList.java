/*
 * Parses a coupon-list answer: the request code and the body code must both be 200, and then each
 * element of result is appended to this list as a Coupon.
 */
package cn.m4399.operate.recharge.coupon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonResponseHandler;

/**
 * The coupons of a gbcoupon-payList answer ({"code": 200, "result": [coupon, ...]}).
 */
public class CouponList extends ArrayList<Coupon> implements JsonResponseHandler {

	@Override
	public boolean isSuccess(int code, JSONObject json) {
		return code == 200 && json != null && json.optInt("code") == 200;
	}

	@Override
	public void setData(JSONObject json) {
		fillCoupons(json);
	}

	public void fillCoupons(JSONObject json) {
		JSONArray list = json.optJSONArray("result");
		// A missing or non-array result adds nothing, and coupons already in the list stay, since
		// nothing clears it.
		for (int i = 0; list != null && i < list.length(); i++) {
			add(Coupon.fromJson(list.optJSONObject(i)));
		}
	}
}
