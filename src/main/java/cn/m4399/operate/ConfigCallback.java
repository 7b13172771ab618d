/*
 * Handles the outcome of a game config request. On success the data is stored on the requester and
 * the result is forwarded. A network error opens a dialog whose retry button sends the request
 * again and whose cancel button forwards the failure. Any other failure is reported together with
 * the request parameters and then forwarded.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import java.util.Map;

class ConfigCallback implements ResultCallback<ConfigResponse> {
	final GameConfigRequester requester;
	final ResultCallback callback;
	final Activity activity;
	final Map params;

	ConfigCallback(GameConfigRequester requester, ResultCallback callback, Activity activity, Map params) {
		this.requester = requester;
		this.callback = callback;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void onResult(OperationResult<ConfigResponse> result) {
		if (result.isSuccess()) {
			// The config is stored before the caller's callback runs, so that callback can already
			// read requester.config.
			requester.config = result.getData();
			callback.onResult(result);
		} else if (result.isNetworkError()) {
			// No result is forwarded here; the caller's callback runs later, through the dialog's
			// cancel listener, or through the callback of the retried request.
			new ConfirmDialog(activity,
				new AbsDialog.Builder()
					.title(ResUtils.getStringId("m4399_ope_init_failure_dialog_title"))
					.negative(ResUtils.getStringId("m4399_action_cancel"), new CancelClickListener(this, result))
					.positive(ResUtils.getStringId("m4399_ope_retry"), new RetryClickListener(this))
			).show();
		} else {
			new ErrorReporter().setEvent("init.config")
				.setParams(params)
				.setCode(result.getCode())
				.setMessage(result.getMessage())
				.report();
			callback.onResult(result);
		}
	}
}
