/*
 * Declares the response keys and values, plus the shared SUCCESS (code 0) and PROCESSING (code 2)
 * results, that rule implementations use to turn a status JSON into a result; the poller stops on
 * code 0 or 3 and keeps polling on any other code.
 */
package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;

import org.json.JSONObject;

public interface InquiryRule {
    String KEY_STAT = "stat";
    String VALUE_SUCCESS = "success";
    String VALUE_ERROR = "error";

    String KEY_ORDER_STAT = "order_stat";
    String VALUE_ONE = "1";
    String VALUE_ZERO = "0";

    String KEY_UPSTAT = "upstat";
    int FLAG_ON = 1;

    OperationResult<Void> SUCCESS = new OperationResult<>(0, true,
            ResUtils.getStringId("m4399_pay_status_success_details"));
    OperationResult<Void> PROCESSING = new OperationResult<>(2,
            true, ResUtils.getStringId("m4399_pay_status_processing_details"));

    /**
     * 根据后端返回的数据判断订单状态。
     *
     * @param json 从后端获取的数据
     * @return 成功、失败或处理中的结果
     */
    OperationResult<Void> parse(@NonNull JSONObject json);

    /**
     * 轮询耗尽后返回的结果。
     */
    OperationResult<Void> onTimeout();
}
