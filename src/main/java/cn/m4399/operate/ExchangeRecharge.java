/*
 * Pays for an order out of the account balance rather than through an external channel. checkParam
 * rejects the order when the balance is too low. postOrder then sends the exchange request and
 * passes a validated order JSON back through the callback. startPay records the order number, adds
 * the order to history, reports the status at once and refreshes the balance. A server answer
 * flagged as unusual goes through a captcha dialog before the request is sent again.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryRules;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.order.post.OrderRequester;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

class ExchangeRecharge extends RechargeHandler {
    private static final int BAD_REQUEST_CODE = 400;
    private static final String ORDER_NUM_KEY = "ordernum";

    /**
     * True only when the response carries a JSON body whose "stat" is "request_unusual"; a null
     * response or one without JSON counts as normal.
     */
    private boolean isRequestUnusual(HttpResponse resp) {
        JSONObject jo = resp == null ? null : resp.getJson();
        return jo != null && "request_unusual".equals(jo.optString("stat"));
    }

    @Override
    protected OperationResult<Void> checkParam(String channelCode) {
        // Only a strictly lower balance fails: a balance of 50 against an amount of 50 passes,
        // while 49 returns code 3 with the not-affordable message.
        if (RechargeManager.getInstance().getBalance() < getCurrentOrder().getAmount()) {
            return new OperationResult<>(3, false,
                ResUtils.getStringId("m4399_pay_impl_youbi_not_affordable"));
        }
        return OperationResult.SUCCESS;
    }

    @Override
    protected boolean isValidOrder(JSONObject order) {
        // An order without a non-empty "ordernum" is rejected, because startPay reads that key as
        // the order number.
        return new JsonChecker().requireNotEmpty(ORDER_NUM_KEY).check(order);
    }

    @Override
    protected void postOrder(final FragmentActivity context, PayContext payContext,
        final ResultCallback<JsonResult> callback) {
        Map<String, String> params = OrderRequester.buildParams(payContext);
        params.put("ac", "exchange");

        HttpRequest.create().url("https://pay.vendor.example/sdk_pay_notify.php").params(params)
            .post(new ResultCallback<HttpResponse>() {
                @Override
                public void onResult(OperationResult<HttpResponse> result) {
                    // Checked before the result code, so an unusual answer goes to the captcha
                    // whatever code came with it.
                    if (isRequestUnusual(result.getData())) {
                        new OrderCaptcha(context) {
                            @Override
                            protected void onCaptchaResult(int code) {
                                // Captcha code 1 ends the payment as cancelled; any other code
                                // posts the same order again, which rebuilds the parameters and
                                // can lead to another captcha.
                                if (code == 1) {
                                    callback.onResult(new OperationResult<JsonResult>(
                                        OperationResult.CODE_CANCELLED, false,
                                        ResUtils.getStringId("m4399_pay_captcha_msg_evaded")));
                                } else {
                                    postOrder(context, payContext, callback);
                                }
                            }
                        }.show();
                    } else if (result.getCode() == 0) {
                        JSONObject order = result.getData().getJson();
                        if (isValidOrder(order)) {
                            JsonResult data = new JsonResult();
                            data.setData(order);
                            callback.onResult(new OperationResult<>(OperationResult.SUCCESS, data));
                        } else {
                            String message = ResUtils.getStringById(
                                ResUtils.getStringId("m4399_pay_status_failed_details_e_data"));
                            callback.onResult(new OperationResult<JsonResult>(OperationResult.CODE_FAILED, false, message));
                        }
                    } else {
                        callback.onResult(new OperationResult<JsonResult>(OperationResult.CODE_FAILED, false, result.getMessage()));
                    }

                    // Runs after every branch, including right after the captcha dialog is shown
                    // and before its answer arrives.
                    dismissLoading();
                }
            });
    }

    @Override
    protected void startPay(final FragmentActivity activity, final JSONObject order,
        final ResultCallback<RechargeStatus> callback) {
        getCurrentOrder().setOrderNumber(order.optString(ORDER_NUM_KEY));
        getOrderHistory().add(getCurrentOrder());

        // The status is parsed from the order JSON with inquiry rule "0" and delivered to the
        // callback before refreshBalance is called.
        callback.onResult(toStatus(InquiryRules.findRule("0").parse(order)));
        RechargeManager.getInstance().refreshBalance();
    }
}
