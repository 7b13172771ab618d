package cn.m4399.operate;

/**
 * Runs a helper's pre-login check (a network to reach the carrier) once, and hands its result to
 * every callback until cleared.
 */
class TaskQueue {
	private Task result;

	void start(final LoginCallback2 callback) {
		execute(new ResultCallback<LoginExchangeData>() {
			@Override
			public void onResult(OperationResult<LoginExchangeData> result) {
				callback.onComplete(result.getCode(), result.getMessage());
			}
		});
	}

	void execute(ResultCallback<LoginExchangeData> callback) {
		if (result == null) {
			result = ActivityUtils.isNetworkAvailable() ? new Task(0L, "")
					: new Task(80001L, ResUtils.getString("m4399_login_error_no_network"));
		}
		callback.onResult(new OperationResult<LoginExchangeData>((int) result.code, result.code == 0, result.message));
	}

	Task getResult() {
		return result;
	}

	void clear() {
		result = null;
	}
}
