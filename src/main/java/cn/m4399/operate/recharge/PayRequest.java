/*
 * Sends the pay-index request for an order. It collects device, account, order and game-config
 * fields and adds a signature built from several of them. The response code is mapped to a Void
 * result for the caller: 200 becomes OperationResult.SUCCESS, 58 keeps its code but is flagged
 * successful, and any other code is wrapped from the response. RechargeManager passes a
 * PrepareCallback, which continues the chain only on code 0.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.CodecUtils;
import cn.m4399.operate.HashUtil;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.Order;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class PayRequest {

    private static final String URL_PAY_INDEX =
            "https://api.example/openapiv2/pay-index.html";

    private Map<String, String> buildParams(Order rechargeOrder) {
        SdkContext context = SdkContext.getInstance();
        AccountData account = context.getAccount();
        ConfigResponse.OperateConfig sdkConfig = context.getConfig();

        Map<String, String> params = new HashMap<>();
        params.put("device", context.getDevice());
        params.put("state", account.state);
        params.put("mark", rechargeOrder.mark());
        // "77" is also part of the signed content in signParams, so the two values must match.
        params.put("pay_type", "77");
        params.put("token", account.accessToken);

        // "subject" is sent only when the order has a commodity.
        if (rechargeOrder.hasCommodity()) {
            params.put("subject", rechargeOrder.commodity());
        }
        params.put("pay_money", String.valueOf(rechargeOrder.money()));
        // "jelock" is "1" when the order supports excess and "0" otherwise.
        params.put("jelock", rechargeOrder.supportExcess() ? "1" : "0");
        // The signature depends on account, order and the config's gameUnion, so changing any
        // signed field without re-signing invalidates it.
        params.put("sdk_sign", signParams(account, rechargeOrder,
                sdkConfig.gameUnion));
        params.put("rtnType", "info");

        params.put("server", account.serverId);
        params.put("body", sdkConfig.gameName);

        return params;
    }

    /**
     * The signed content is gameUnion, "77", money, mark, uid, URL-encoded username and access
     * token, in that order with no separators. It is Base64-encoded and hashed, then characters 8
     * to 23 of the hash are kept, 16 characters in all.
     */
    private String signParams(AccountData account, Order rechargeOrder, String gameUnion) {
        String username = account.username;
        try {
            // URL encoding level 1
            username = URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On failure the raw username is signed; UTF-8 is a charset every Java platform must
            // support.
            e.printStackTrace();
        }
        StringBuilder content = new StringBuilder();
        content.append(gameUnion)
                .append("77")
                .append(rechargeOrder.money())
                .append(rechargeOrder.mark())
                .append(account.uid)
                .append(username)
                .append(account.accessToken);

        final String base64 = CodecUtils.base64Encode(content);
        final String md5 = HashUtil.hash(base64);
        return md5.substring(8, 24);
    }

    /**
     * Request preparing-pay data for recharge.
     *
     * @param rechargeOrder The Order which is going to pay.
     * @param callback      presenter callback.
     */
    void requestPay(Order rechargeOrder, final ResultCallback<Void> callback) {
        HttpRequest.newRequest().url(URL_PAY_INDEX)
                .params(buildParams(rechargeOrder))
                .execute(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> response) {
                        int code = response.getCode();
                        if (code == 200) {
                            callback.onResult(OperationResult.SUCCESS);
                        } else {
                            // Code 58 becomes a result flagged successful that keeps code 58.
                            // PrepareCallback sees a code other than 0, so it ends the recharge
                            // and the listener receives success true with code 58.
                            if (code == 58) {
                                callback.onResult(new OperationResult<Void>(code, true,
                                        response.getMessage()));
                            } else {
                                // Every other code is wrapped from the response through the
                                // OperationResult constructor, unchanged in meaning.
                                callback.onResult(new OperationResult<Void>(response));
                            }
                        }
                    }
                });
    }

}
