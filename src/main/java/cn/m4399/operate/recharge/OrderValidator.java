/*
 * Checks recharge preconditions in a fixed order: activity, pay config, user, order fields, then
 * SDK initialisation. The first failing check ends the recharge through
 * RechargeManager.finishWithResult and returns false. Failures use code 5, except an invalid user,
 * which uses code 7. Because the failure is already reported here, the caller only needs to
 * return.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Order;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;

class OrderValidator {

    /**
     * The order amount must lie in the inclusive range MIN_MONEY..MAX_MONEY.
     */
    private static final int MAX_MONEY = 50000;
    private static final int MIN_MONEY = 1;

    private boolean checkActivity(Activity activity) {
        if (!ActivityUtils.isValid(activity)) {
            // This message is a fixed English string, not a resource lookup.
            reportErrorMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    private boolean checkConfig(PayConfig config) {
        if (config == null || config.isEmpty()) {
            reportErrorCode(ResUtils.getStringId(
                    "m4399_ope_init_config_error"));
            return false;
        }
        return true;
    }

    private boolean checkUserValid() {
        // The invalid-user failure uses code 7 so callers can tell it apart from the code 5
        // checks.
        if (!SdkContext.getInstance().getAccount().isValid()) {
            RechargeManager.getInstance().finishWithResult(
                    new OperationResult<Void>(7, false,
                            ResUtils.getStringId("m4399_ope_user_invalid")));
            return false;
        }
        return true;
    }

    private boolean checkOrder(Order order) {
        // mark
        String mark = order.mark();
        // The length is checked before the character scan, so an overlong mark is rejected without
        // scanning it.
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportErrorMessage(
                    ResUtils.getStringById(
                            ResUtils.getStringId("m4399_pay_error_mark_length_exceed"))
            );
            return false;
        }
        for (int i = 0; i < mark.length(); i++) {
            // Each character must appear in MARK_CHARSETS. The first one that doesn't is formatted
            // into the error message, and scanning stops there.
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                reportErrorMessage(ResUtils.getFormattedStringById(
                        ResUtils.getStringId("m4399_pay_error_mark_contains_illegal_char"),
                        mark.charAt(i)));
                return false;
            }
        }

        int money = order.money();
        // Example: 0 and 50001 are rejected, while 1 and 50000 pass.
        if (money < MIN_MONEY || money > MAX_MONEY) {
            reportErrorCode(ResUtils.getStringId("m4399_pay_error_money_exceed_limit"));
            return false;
        }

        // Length is doubled and compared with 40, so up to 20 characters pass and 21 fail. A null
        // or empty commodity skips the check.
        if (!TextUtils.isEmpty(order.commodity()) && (order.commodity().length() * 2) > 40) {
            reportErrorCode(
                    ResUtils.getStringId("m4399_pay_error_commodity_length_exceed"));
            return false;
        }
        return true;
    }

    private boolean checkInited() {
        if (!SdkContext.getInstance().isInitialized()) {
            reportErrorCode(ResUtils.getStringId("m4399_login_error_not_inited"));
            return false;
        }
        return true;
    }

    private void reportErrorCode(int errorId) {
        RechargeManager.getInstance().finishWithResult(
                new OperationResult<Void>(5, false, errorId));
    }

    private void reportErrorMessage(String errorMessage) {
        RechargeManager.getInstance().finishWithResult(
                new OperationResult<Void>(5, false, errorMessage));
    }

    /**
     * The && chain short-circuits, so only the first failure is reported. Because the init check
     * comes last, an invalid user is reported even when the SDK is also uninitialised.
     */
    boolean validate(Order order, PayConfig config,
            Activity activity) {
        return checkActivity(activity)
                && checkConfig(config)
                && checkUserValid()
                && checkOrder(order)
                && checkInited();
    }

}
