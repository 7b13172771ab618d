package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

import cn.m4399.operate.recharge.status.RechargeStatus;

/**
 * Card channels: the card serial and password go with the order post; the order's state comes from the
 * inquiry that follows.
 */
class BankRechargeHandler extends RechargeHandler {

	@Override
	protected void startPay(FragmentActivity activity, JSONObject data, ResultCallback<RechargeStatus> callback) {
		callback.onResult(toStatus(OperationResult.SUCCESS_RESULT));
	}
}
