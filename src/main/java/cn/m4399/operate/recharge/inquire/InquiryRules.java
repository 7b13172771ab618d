/*
 * Maps a channel type string to an InquiryRule class and creates a new rule on each lookup. The
 * rules differ in which fields must hold before a response counts as final, and in what they
 * report when polling runs out. Each rule returns the shared SUCCESS or PROCESSING result or a
 * code 3 failure carrying the server's message.
 */
package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.RequestParams;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.ResUtils;

import java.util.Map;

import org.json.JSONObject;

public class InquiryRules {
    /**
     * Keys are channel types; several channels share one rule class, and a type not listed has no
     * rule.
     */
    private static final RequestParams<String, Class<? extends InquiryRule>> RULES =
            new RequestParams<String, Class<? extends InquiryRule>>()
                    .put("0", BasicRule.class)
                    .put("39", TimeoutRule.class)
                    .put("54", TimeoutRule.class)
                    .put("77", UpstatRule.class)
                    .put("126", UpstatRule.class)
                    .put("136", UpstatRule.class)
                    .put("222", OrderStatRule.class)
                    .put("160", OrderStatRule.class)
                    .put("161", PlainRule.class)
                    .put("162", PlainRule.class)
                    .put("163", PlainRule.class);

    @Nullable
    public static InquiryRule findRule(String channelType) {
        Class<? extends InquiryRule> clazz = RULES.get(channelType);
        if (null != clazz) {
            return (InquiryRule) Instantiator.newInstance(clazz);
        }
        return null;
    }

    /**
     * Joins msg and error_msg, where a missing key gives an empty string; for example msg "denied"
     * with no error_msg yields "denied". An empty result or the literal text null falls back to
     * the unknown-failure string.
     */
    private static String extractErrorMessage(JSONObject json) {
        String message = json.optString("msg", "") + json.optString("error_msg", "");
        if (TextUtils.isEmpty(message) || message.equals("null")) {
            message = ResUtils.getStringById(
                    ResUtils.getStringId("m4399_pay_status_failed_details_unknown"));
        }
        return message;
    }

    /**
     * stat success with order_stat "1" is success; stat success with any other order_stat is a
     * final failure; a missing or different stat keeps polling.
     */
    static class BasicRule implements InquiryRule {
        @Override
        public OperationResult<Void> parse(@NonNull JSONObject json) {
            if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, VALUE_ERROR))) {
                if (VALUE_ONE.equals(json.optString(KEY_ORDER_STAT, VALUE_ZERO))) {
                    return SUCCESS;
                }
                return new OperationResult<>(3, false,
                        extractErrorMessage(json));
            }
            return PROCESSING;
        }

        @Override
        public OperationResult<Void> onTimeout() {
            return PROCESSING;
        }
    }

    /**
     * Reversed from BasicRule: a stat other than success is the final failure, while stat success
     * without both upstat 1 and order_stat "1" keeps polling.
     */
    static class PlainRule implements InquiryRule {
        @Override
        public OperationResult<Void> parse(@NonNull JSONObject json) {
            if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, VALUE_ERROR))) {
                if (FLAG_ON == json.optInt(KEY_UPSTAT, 0) &&
                        VALUE_ONE.equals(json.optString(KEY_ORDER_STAT, VALUE_ZERO))) {
                    return SUCCESS;
                }
                return PROCESSING;
            }
            return new OperationResult<>(3, false,
                    extractErrorMessage(json));
        }

        @Override
        public OperationResult<Void> onTimeout() {
            return PROCESSING;
        }
    }

    /**
     * A response counts only when stat is success and upstat is 1; then order_stat decides between
     * success and failure, and any other response keeps polling.
     */
    static class TimeoutRule implements InquiryRule {
        @Override
        public OperationResult<Void> parse(@NonNull JSONObject json) {
            if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, VALUE_ERROR)) &&
                    FLAG_ON == json.optInt(KEY_UPSTAT, 0)) {
                if (VALUE_ONE.equals(json.optString(KEY_ORDER_STAT, VALUE_ZERO))) {
                    return SUCCESS;
                }
                return new OperationResult<>(3, false,
                        extractErrorMessage(json));
            }
            return PROCESSING;
        }

        @Override
        public OperationResult<Void> onTimeout() {
            return new OperationResult<>(1, false,
                    ResUtils.getStringId("m4399_pay_status_timeout_details"));
        }
    }

    /**
     * Parses exactly as TimeoutRule but reports processing when polling runs out.
     */
    static class UpstatRule implements InquiryRule {
        @Override
        public OperationResult<Void> parse(@NonNull JSONObject json) {
            if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, VALUE_ERROR)) &&
                    FLAG_ON == json.optInt(KEY_UPSTAT, 0)) {
                if (VALUE_ONE.equals(json.optString(KEY_ORDER_STAT, VALUE_ZERO))) {
                    return SUCCESS;
                }
                return new OperationResult<>(3, false,
                        extractErrorMessage(json));
            }
            return PROCESSING;
        }

        @Override
        public OperationResult<Void> onTimeout() {
            return PROCESSING;
        }
    }

    /**
     * Parses and times out the same way as BasicRule.
     */
    static class OrderStatRule implements InquiryRule {
        @Override
        public OperationResult<Void> parse(@NonNull JSONObject json) {
            if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, VALUE_ERROR))) {
                if (VALUE_ONE.equals(json.optString(KEY_ORDER_STAT, VALUE_ZERO))) {
                    return SUCCESS;
                }
                return new OperationResult<>(3, false,
                        extractErrorMessage(json));
            }
            return PROCESSING;
        }

        @Override
        public OperationResult<Void> onTimeout() {
            return PROCESSING;
        }
    }
}
