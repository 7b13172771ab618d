/*
 * Runs one recharge through a pay channel. createForChannel maps a channel id to a handler
 * subclass. start validates the order, shows a loading dialog, then chains three asynchronous
 * steps: get an order number, post the order, and hand the response to the subclass's startPay.
 * Every outcome passes through notifyStatus. Status, the current order and the order history come
 * from the RechargeManager singleton rather than from fields here. After a third-party app is
 * launched, resume polls the inquiry url once for the final state.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.RechargeNotifier;
import cn.m4399.operate.recharge.inquire.InquiryPoller;
import cn.m4399.operate.recharge.inquire.InquiryRules;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.post.OrderRequester;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

public abstract class RechargeHandler {

    private static final int INQUIRE_TYPE_ORDER = 3;

    /**
     * Maps channel ids to handler classes, and several ids share a class. For example, 160 through
     * 163 and 222 all map to BankRechargeHandler, and 126 and 136 both map to WebPayHandler.
     */
    private static final RequestParams<String, Class<? extends RechargeHandler>> HANDLERS =
            new RequestParams<String, Class<? extends RechargeHandler>>()
                    .put("0", ExchangeRecharge.class)
                    .put("39", QqPayLauncher.class)
                    .put("54", NativeRechargeHandler.class)
                    .put("77", WebRechargeHandler.class)
                    .put("126", WebPayHandler.class)
                    .put("136", WebPayHandler.class)
                    .put("222", BankRechargeHandler.class)
                    .put("160", BankRechargeHandler.class)
                    .put("161", BankRechargeHandler.class)
                    .put("162", BankRechargeHandler.class)
                    .put("163", BankRechargeHandler.class);

    /**
     * The third-party app launched for recharging.
     */
    protected volatile boolean thirdPartyLaunched;
    /**
     * The launch time that recorded by {@link System#currentTimeMillis()}
     */
    protected long launchTime;
    /**
     * Held between start and notifyStatus. hideLoading keeps this reference so resume can show the
     * dialog again, while dismissLoading clears it.
     */
    private ProgressDialog loadingDialog;
    /**
     * Set when resume starts a poll and never cleared in this class, so each handler instance
     * polls at most once.
     */
    private boolean inquiring;

    /**
     * Create a proper {@link RechargeHandler} according to the pay channel.
     *
     * @param channel Indicate which way did you choose for paying.
     * @return A proper {@link RechargeHandler} to serving you.
     */
    public static RechargeHandler createForChannel(String channel) {
        // Each call creates a new instance, through Instantiator, of the class mapped to the
        // channel.
        return Instantiator.newInstance(HANDLERS.get(channel));
    }

    /**
     * Hook for subclasses that accepts every order by default. A failure returned here stops start
     * before any dialog or request.
     */
    protected OperationResult<Void> checkOrder(PayContext order) {
        return OperationResult.SUCCESS;
    }

    protected OperationResult<Void> checkParam(String param) {
        return OperationResult.SUCCESS;
    }

    /**
     * The checks run in order and stop at the first failure: network availability, then
     * checkOrder, then checkParam on the order's param.
     */
    private OperationResult<Void> validateOrder(PayContext order) {
        if (!ActivityUtils.isNetworkAvailable())
            return new OperationResult<>(OperationResult.CODE_NETWORK_184, false,
                    ResUtils.getStringId("m4399_network_error_no_connection"));

        // Check current order valid.
        OperationResult<Void> result = checkOrder(order);
        if (!result.isSuccess()) return result;

        // Validate for special pay channel.
        result = checkParam(order.getParam());
        if (!result.isSuccess()) return result;

        return OperationResult.SUCCESS;
    }

    /**
     * Start pay with the proper {@link RechargeHandler}.
     *
     * @param activity The activity which requested to pay.
     * @param order Which saved the factor which used for pay.
     * @param callback The callback of status, which is successful or failed.
     */
    public final void start(
            final FragmentActivity activity, final PayContext order,
            final ResultCallback<RechargeStatus> callback) {
        OperationResult<Void> result = validateOrder(order);
        // A failed validation only shows a toast. The callback is not invoked and no loading
        // dialog appears.
        if (!result.isSuccess()) {
            ToastUtils.show(result.getMessage());
            return;
        }

        // Shown before the first request; notifyStatus closes it on every path below.
        loadingDialog = ProgressDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));

        requestOrder(new ResultCallback<String>() {
            @Override
            public void onResult(OperationResult<String> result) {
                if (result.isSuccess()) {
                    // The order number must be stored before postOrder, which sends this same
                    // order.
                    order.setOrderNo(result.getData());
                    postOrder(activity, order, new ResultCallback<JsonResult>() {
                        @Override
                        public void onResult(OperationResult<JsonResult> result) {
                            // Process result of order post.
                            if (result.isSuccess()) {
                                JSONObject dto = result.getData().getData();

                                // Once the post succeeds the order id is known. The inquiry url
                                // that resume polls later is derived from it, and the order joins
                                // the history before the subclass starts paying.
                                order.setOrderId(dto.optString("order"));
                                getStatus().setUrl(OrderRequester.inquiryUrl(order.getOrderId()));
                                getOrderHistory().add(order);

                                // Process result of 3rd-part start.
                                startPay(activity, dto, new ResultCallback<RechargeStatus>() {
                                    @Override
                                    public void onResult(OperationResult<RechargeStatus> result) {
                                        // The status is reported before the order state is
                                        // recorded, so by the time recordOrderState runs,
                                        // notifyStatus has already written the shared status.
                                        notifyStatus(result, callback);

                                        recordOrderState(order);
                                    }
                                });
                            } else {
                                notifyStatus(result, callback);
                            }
                        }
                    });
                } else {
                    notifyStatus(result, callback);
                }
            }
        });
    }

    protected abstract void startPay(
            FragmentActivity activity, JSONObject data,
            ResultCallback<RechargeStatus> callback);

    /**
     * Lets a subclass set the shared status code and record the current order's state in one step.
     */
    protected void updateStatus(int status) {
        getStatus().setCode(status);
        recordOrderState(getCurrentOrder());
    }

    private void recordOrderState(PayContext order) {
        OrderHistory history = getOrderHistory();
        // Chooses the history update by order status. 0 and 2 update with the order and also add
        // it to the history browser when one exists. 1 updates with the inner order from getOrder.
        // 3 and 5 update with the order. Any other value records nothing.
        switch (order.getStatus()) {
            case 0:
            case 2:
                history.update(order);
                if (getManager().getOrderHistoryBrowser() != null) {
                    getManager().getOrderHistoryBrowser().add(order);
                }
                break;
            case 1:
                history.update(order.getOrder());
                break;
            case 3:
            case 5:
                history.update(order);
                break;
            default:
                break;
        }
    }

    private void notifyStatus(OperationResult<?> result, ResultCallback<RechargeStatus> callback) {
        // Copies the result's code and message into the shared status first, then calls back, then
        // on success notifies using the order's param, and last closes the loading dialog.
        getStatus().setCode(result.getCode()).setMessage(result.getMessage());

        callback.onResult(toStatus(result));
        if (result.isSuccess())
            RechargeNotifier.notifyOrder(getCurrentOrder().getParam());
        dismissLoading();
    }

    private void requestOrder(ResultCallback<String> callback) {
        PayContext order = getCurrentOrder();
        // A valid order asks its payer for an order number, passing the order's mark and pay
        // params. Otherwise the mark itself is handed back as a successful order number, with no
        // request made.
        if (order.isValid())
            order.getPayer().requestOrder(
                    order.order.mark(), order.getPayParams(), callback);
        else
            callback.onResult(new OperationResult<>(
                    OperationResult.SUCCESS, order.order.mark()));
    }

    protected void postOrder(final FragmentActivity activity, final PayContext order,
            final ResultCallback<JsonResult> callback) {
        // Normalises the post outcome. A success whose data lacks a non-empty order or url becomes
        // CODE_FAILED with a data-error message. Any failure is re-coded as CODE_FAILED but keeps
        // its message.
        new OrderRequester().pay(activity, order, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                if (result.isSuccess()) {
                    JSONObject dto = result.getData().getData();
                    if (isValidOrder(dto)) {
                        callback.onResult(result);
                    } else {
                        callback.onResult(new OperationResult<>(OperationResult.CODE_FAILED, false,
                                ResUtils.getStringId("m4399_pay_status_failed_details_e_data")));
                    }
                } else {
                    callback.onResult(new OperationResult<>(OperationResult.CODE_FAILED, false, result.getMessage()));
                }
            }
        });

    }

    /**
     * Reset the recharge result.
     *
     * @param callback The callback of status, which is successful or failed.
     */
    public void resume(final ResultCallback<RechargeStatus> callback) {
        // Shows again a dialog that hideLoading hid. After dismissLoading the field is null and
        // nothing appears.
        if (loadingDialog != null) loadingDialog.show();

        long elapsed = System.currentTimeMillis() - launchTime;
        Logger.printf("======> Resume fragment after 3rd app start: %s", elapsed);

        // Start inquiry only if paying by 3rd app and resume the host.
        if (thirdPartyLaunched && !inquiring && elapsed > 1000) {
            inquiring = true;
            InquiryPoller poller = new InquiryPoller(3,
                    getStatus().getUrl(), InquiryRules.findRule(getCurrentOrder().getParam()),
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(OperationResult<Void> result) {
                            // Resume the status of paying by 3rd-part wrapped.
                            notifyStatus(toStatus(result), callback);

                            // notifyStatus has already updated the shared status and cleared the
                            // dialog, so the dismissLoading below finds nothing to close.
                            recordOrderState(getCurrentOrder());
                            // Hide background.
                            dismissLoading();
                        }
                    });

            poller.poll();
        }
    }

    public void hideLoading() {
        // Hides the dialog without dismissing it, so a later resume can show it again.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.hide();
    }

    /**
     * Both keys must be present and non-empty. Subclasses may override this to require other
     * fields.
     */
    protected boolean isValidOrder(JSONObject order) {
        // As {"order": "...", "url": "..."}
        return new JsonChecker().requireNotEmpty("order").requireNotEmpty("url").check(order);
    }

    /**
     * Cancel the loading, usually the asynchronous task or the 3rd-part paying in-process.
     */
    protected final void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected final void reportError(Exception e, Intent intent, String event) {
        // The extras Bundle is turned into a string with String.valueOf, so an intent without
        // extras reports "null" as the detail.
        Bundle extras = intent.getExtras();
        new ErrorReporter().setEvent(event).setDetail(String.valueOf(extras))
                .setMessage(e.toString())
                .report();
        e.printStackTrace();
    }

    protected final OperationResult<RechargeStatus> toStatus(OperationResult<?> result) {
        // Keeps the original result's outcome but replaces its data with a RechargeStatus that
        // carries the same code and message.
        return new OperationResult<>(
                result, new RechargeStatus(result.getCode()).setMessage(result.getMessage()));
    }

    /**
     * These accessors read the singleton on every call, so all handlers share one status, one
     * current order and one history.
     */
    protected final RechargeManager getManager() {
        return RechargeManager.getInstance();
    }

    protected final RechargeStatus getStatus() {
        return getManager().getStatus();
    }

    protected final PayContext getCurrentOrder() {
        return getManager().getOrder();
    }

    protected final OrderHistory getOrderHistory() {
        return getManager().getOrderHistory();
    }
}
