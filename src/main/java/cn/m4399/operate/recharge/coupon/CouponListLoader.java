/*
 * Loads the coupon list for a recharge amount by sending device, user state and amount to a coupon
 * endpoint, and caches the result for five minutes so calls within that window answer at once with
 * no request. Responses are parsed into the nested TestCouponList, whose success check reads the
 * JSON code field and whose fill step generates thirty coupons instead of reading the response.
 * The inherited coupons field is replaced on each uncached call and set to the parsed list only on
 * success.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonResponseHandler;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class CouponListLoader extends CouponRepository {
    /**
     * Cache lifetime: 60 * 5 * 1000 = 300000 ms, five minutes.
     */
    private static final long EXPIRE_MILLIS = 60 * 5 * 1000;

    /**
     * Millisecond deadline for the cached list; it stays 0 until the first successful load, so the
     * first call always sends a request.
     */
    private long expireTime;

    static class TestCouponList extends CouponList implements JsonResponseHandler {
        private Coupon createRandomCoupon() {
            Coupon coupon = new Coupon();
            coupon.couponId = String.valueOf(System.currentTimeMillis()) + RandomUtils.randomSuffix();
            coupon.status = RandomUtils.randomBoolean() ? 0 : 1;
            // Status 1 coupons are labelled for the current game; the others get a label ending in
            // a digit from 0 to 3.
            coupon.limitGames = coupon.status == 1 ? "当前游戏" : "其他游戏" +  new Random().nextInt(4);
            // 随机过期时间
            coupon.expireTime = String.valueOf(System.currentTimeMillis() + new Random().nextInt(3) * 24 * 3600);
            coupon.minRecharge = RandomUtils.randomInt(4, 20);
            coupon.quota = RandomUtils.randomInt(3, 25);
            coupon.couponName = String.format("测试券 %s-%s", coupon.minRecharge, coupon.quota);
            return coupon;
        }

        private Coupon createCoupon(int index, boolean isRandom) {
            Coupon coupon = new Coupon();
            coupon.couponId = String.valueOf(System.currentTimeMillis()) + RandomUtils.randomSuffix();
            // With isRandom false, which fillCoupons always passes, every coupon gets status 1.
            coupon.status = isRandom ? (RandomUtils.randomBoolean() ? 0 : 1) : 1;
            coupon.limitGames = coupon.status == 1 ? "当前游戏" : "其他游戏" +  new Random().nextInt(4);
            coupon.quota = index + 5;
            // 随机过期时间
            coupon.expireTime = String.valueOf(System.currentTimeMillis() + new Random().nextInt(3) * 24 * 3600);
            // Index 0 gives quota 5 and minRecharge 10; index 29 gives quota 34 and minRecharge
            // 39.
            coupon.minRecharge = coupon.quota + 5;
            coupon.couponName = String.format("测试券 %s-%s", coupon.minRecharge, coupon.quota);
            return coupon;
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Only the code field of the JSON body must equal 200; the HTTP code argument is not
            // consulted.
            return json.optInt("code") == 200;
        }

        @Override
        public void fillCoupons(JSONObject json) {
            for (int i = 0; i < 30; i++) {
                Coupon coupon = createCoupon(i, false);
                // minRecharge is always quota plus 5, so every coupon passes this check and all 30
                // are added.
                if (coupon.minRecharge > coupon.quota) {
                    add(coupon);
                }
            }
        }
    }

    @Override
    public void loadCoupons(int money, final ResultCallback<Void> callback) {
        // The cached list is reused only while it exists and the deadline has not passed.
        if (coupons != null && System.currentTimeMillis() < expireTime) {
            callback.onResult(OperationResult.SUCCESS);
            return;
        }
        // The old list is dropped before the request, so a failed load leaves an empty list rather
        // than the stale one.
        coupons = new CouponList();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getUser().state);
        params.put("money", String.valueOf(money));

        HttpRequest request = HttpRequest.create()
                .url("https://api.example/openapiv2/gbcoupon-payList.html")
                .params(params);

        ResultCallback<TestCouponList> commonCallback = new ResultCallback<TestCouponList>() {
            @Override
            public void onResult(OperationResult<TestCouponList> result) {
                // 缓存可用性检查有效期
                if (result.isSuccess()) {
                    coupons = result.getData();
                    expireTime = System.currentTimeMillis() + EXPIRE_MILLIS;
                }
                // Forwarded on failure too, so the caller sees the error; only a success moves the
                // deadline.
                callback.onResult(new OperationResult<Void>(result));
            }
        };
        request.execute(TestCouponList.class, commonCallback);
    }
}
