/*
 * Runs as the middle step of the recharge chain. Once the balance request completes, it loads the
 * coupons for the order amount and hands control to ChannelCallback.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

class MoneyCallback implements ResultCallback<Double> {

    final PrepareCallback  prepareCallback;
    final OperationResult<Void> result;

    MoneyCallback(PrepareCallback prepareCallback, OperationResult<Void> result) {
        this.prepareCallback = prepareCallback;
        this.result = result;
    }

    /**
     * The balance response is not inspected. Coupons load whether the balance request succeeded or
     * failed.
     */
    @Override
    public void onResult(OperationResult<Double> response) {
        // 余额请求结束后加载优惠券
        prepareCallback.manager.getCouponList().loadCoupons(prepareCallback.order.money(),
                new ChannelCallback(this));
    }

}
