/*
 * Starts the recharge chain once the pay request returns. It holds the manager, order, dialog and
 * activity that MoneyCallback and ChannelCallback later read. On code 0 it requests the balance;
 * otherwise it dismisses the dialog and ends the recharge with the received result.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.Order;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

class PrepareCallback implements ResultCallback<Void> {

    final RechargeManager manager;
    final Order           order;
    final ProgressDialog  dialog;
    final Activity        activity;

    PrepareCallback(RechargeManager manager, Order order, ProgressDialog dialog,
            Activity activity) {
        this.manager = manager;
        this.order = order;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onResult(OperationResult<Void> result) {
        // On code 0 the dialog stays open until ChannelCallback dismisses it after coupons load.
        if (result.getCode() == 0) {
            manager.session.getBalanceRequester()
                    .requestAmount(new MoneyCallback(this, result));
        } else {
            dialog.dismiss();
            manager.finishWithResult(result);
        }
    }

}
