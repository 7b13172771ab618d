/*
 * Fetches the user's available amount from the pay server and keeps it for five minutes.
 * requestAmount answers from the current AmountCache while it is valid. Otherwise it swaps in a
 * blank cache, builds a request from the account's uid and token and the config's game union, and
 * has the request produce a new AmountCache through its JsonResponseHandler methods. The caller's
 * callback gets the request's outcome status along with whatever amount the cache then holds.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonResponseHandler;

import org.json.JSONObject;

/**
 * Fetches and caches the user's available amount.
 */
class AmountFetcher {
    /**
     * Replaced as a whole rather than changed in place: by clearCache, before each network fetch,
     * and by the parsed cache when a fetch succeeds.
     */
    private AmountCache cache = new AmountCache();

    private HttpRequest buildRequest() {
        AccountData account = SdkContext.getInstance().getAccount();

        return HttpRequest.create().url("https://pay.gamesdk.example/sdk_pay_notify.php")
                .param("ac", "amount")
                .param("uid", account.uid)
                .param("token", account.accessToken)
                .param("game_union", SdkContext.getInstance().getConfig().gameUnion);
    }

    static class AmountCache implements JsonResponseHandler {
        /**
         * 5 * 60 * 1000 = 300000 ms, so an amount parsed at time T stays valid until T + 300000.
         */
        private final static long CACHE_TTL_MS = 5 * 60 * 1000;

        private static final double UNSET_AMOUNT = -1.0;
        private static final double ZERO_AMOUNT = 0.0;

        long expireTime;
        double amount = UNSET_AMOUNT;

        @Override
        public boolean isValidResponse(int code, JSONObject json) {
            return code == 200 && new JsonChecker().requireValue("success", "stat").check(json);
        }

        @Override
        public void parseResponse(JSONObject json) {
            JSONObject amount = json.optJSONObject("amount");
            if (amount != null) {
                // A missing key leaves the amount at -1, so isValid stays false even though
                // expireTime has been set.
                this.amount = amount.optDouble("u_avallable_amount", UNSET_AMOUNT);
                expireTime = System.currentTimeMillis() + CACHE_TTL_MS;
            } else {
                // Without an amount object the value becomes 0 and expireTime is not advanced, so
                // this cache does not count as valid.
                this.amount = ZERO_AMOUNT;
            }
        }

        public boolean isValid() {
            return amount != UNSET_AMOUNT && System.currentTimeMillis() < expireTime;
        }
    }

    double getAmount() {
        return cache.amount;
    }

    void clearCache() {
        cache = new AmountCache();
    }

    void requestAmount(final ResultCallback<Double> callback) {
        if (cache.isValid()) {
            callback.onResult(new OperationResult<>(OperationResult.SUCCESS, cache.amount));
            return;
        }

        cache = new AmountCache();
        HttpRequest request = buildRequest();
        ResultCallback listener = new ResultCallback<AmountCache>() {
            @Override
            public void onResult(OperationResult<AmountCache> result) {
                if (result.isSuccess()) {
                    cache = result.getData();
                }

                // On failure the cache is still the blank one installed above, so the callback
                // receives -1 together with the failed result's status.
                callback.onResult(new OperationResult<>(result, cache.amount));
            }
        };

        request.execute(AmountCache.class, listener);
    }

}
