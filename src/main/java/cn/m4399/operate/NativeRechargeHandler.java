package cn.m4399.operate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

import cn.m4399.operate.recharge.status.RechargeStatus;

/**
 * Hands the order's pay URL to the outside pay app that handles it. The result comes from the inquiry that
 * resume() starts when the app returns.
 */
class NativeRechargeHandler extends RechargeHandler {

	protected Intent createIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	@Override
	protected void startPay(FragmentActivity activity, JSONObject data, ResultCallback<RechargeStatus> callback) {
		Intent intent = createIntent(data.optString("url"));
		try {
			activity.startActivity(intent);
			launchTime = System.currentTimeMillis();
			thirdPartyLaunched = true;
		} catch (ActivityNotFoundException e) {
			reportError(e, intent, "pay.app.launch");
			callback.onResult(toStatus(new OperationResult<Void>(OperationResult.CODE_FAILED, false,
				ResUtils.getStringId("m4399_pay_impl_app_not_installed"))));
		}
	}
}
