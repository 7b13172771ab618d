/*
 * Holds one CouponList at a time for the running recharge. loadCoupons sends only the money, while
 * requestCoupons adds the device and user state to a copy of the caller's parameters. The query
 * helpers all read through getCoupons.
 */
package cn.m4399.operate.recharge.coupon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The user's coupons for the running recharge, loaded from gbcoupon-payList for the order's money.
 */
public class CouponRepository {
	private static final String URL = "https://api.example/openapiv2/gbcoupon-payList.html";

	protected CouponList coupons;

	public void loadCoupons(int money, ResultCallback<Void> callback) {
		Map<String, String> params = new HashMap<>();
		params.put("money", String.valueOf(money));
		requestCoupons(params, callback);
	}

	/**
	 * Loads the list again for the given order parameters; a failed load leaves an empty list.
	 */
	public void requestCoupons(Map<String, String> orderParams, final ResultCallback<Void> callback) {
		// Replaced before the request goes out, so while loading and after a failure the list
		// reads as empty rather than as the previous order's coupons.
		coupons = new CouponList();
		Map<String, String> params = new HashMap<>(orderParams);
		params.put("device", SdkContext.getInstance().getDevice());
		params.put("state", SdkContext.getInstance().getUser().state);
		HttpRequest.create().url(URL).params(params).execute(CouponList.class, new ResultCallback<CouponList>() {
			@Override
			public void onResult(OperationResult<CouponList> result) {
				// The callback runs on failure too, carrying the result's outcome without data.
				if (result.isSuccess()) coupons = result.getData();
				callback.onResult(new OperationResult<Void>(result));
			}
		});
	}

	public List<Coupon> getCoupons() {
		// Before any load this returns a fresh empty list on each call, so adding to it changes
		// nothing held here.
		return coupons == null ? new CouponList() : coupons;
	}

	public boolean hasCoupons() {
		return !getCoupons().isEmpty();
	}

	public List<Coupon> filter(Predicate<Coupon> predicate) {
		List<Coupon> filtered = new ArrayList<>();
		for (Coupon coupon : getCoupons()) {
			if (predicate.test(coupon)) filtered.add(coupon);
		}
		return filtered;
	}

	public Coupon find(String couponId) {
		for (Coupon coupon : getCoupons()) {
			// Returns the first coupon with that id, or null; a null id matches none.
			if (coupon.couponId.equals(couponId)) return coupon;
		}
		return null;
	}
}
