/*
 * Runs as the last step of the recharge preparation chain, after coupons load. It dismisses the
 * loading dialog and either starts channel selection or ends the recharge with code 5 and the
 * coupon response message.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

class ChannelCallback implements ResultCallback<Void> {

    final MoneyCallback moneyCallback;

    ChannelCallback(MoneyCallback moneyCallback) {
        this.moneyCallback = moneyCallback;
    }

    @Override
    public void onResult(OperationResult<Void> response) {
        // The dialog, manager and activity are all reached through the MoneyCallback's
        // PrepareCallback, which holds the chain's shared state.
        moneyCallback.prepareCallback.dialog.dismiss();
        if (response.isSuccess()) {
            moneyCallback.prepareCallback.manager.startChannel(moneyCallback.prepareCallback.activity);
        } else {
            moneyCallback.prepareCallback.manager.finishWithResult(
                    new OperationResult<Void>(5, false,
                            response.getMessage()));
        }
    }

}
