package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.recharge.status.RechargeStatus;

/**
 * Hands the payment result to the fragment that owns the confirm listener.
 */
class PayResultForwarder implements ResultCallback<RechargeStatus> {
    final ConfirmClickListener confirmListener;

    PayResultForwarder(ConfirmClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResult(OperationResult<RechargeStatus> result) {
        confirmListener.fragment.onPayResult(result);
    }
}
