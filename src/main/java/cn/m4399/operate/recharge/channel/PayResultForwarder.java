package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.recharge.status.RechargeStatus;

/**
 * Hands the payment result to the fragment that owns the confirm listener. That fragment must be
 * an AbsPayFragment or the cast fails.
 */
class PayResultForwarder implements ResultCallback<RechargeStatus> {
    final ConfirmClickListener confirmListener;

    PayResultForwarder(ConfirmClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResult(OperationResult<RechargeStatus> result) {
        ((AbsPayFragment) confirmListener.fragment).onPayResult(result);
    }
}
