package cn.m4399.operate;

/** Picks the one-key helper for the SIM's carrier (OperatorType) and keeps it as current. */
class LoginProvider {
	private LoginHelper currentHelper;

	interface Callback {
		void onResolved(long code, String message, LoginHelper helper);
	}

	LoginHelper getCurrentHelper() {
		return currentHelper;
	}

	void resolveHelper(ClientConfig config, final Callback callback) {
		OperatorType operator = OperatorType.detect();
		if (currentHelper == null || !currentHelper.getChannelName().equals(operator.name())) {
			currentHelper = operator.createLoginHelper();
		}
		if (currentHelper == null) {
			callback.onResolved(80102L, ResUtils.getString("m4399_login_error_unsupported_operator"), null);
		} else if (!currentHelper.isInitialized()) {
			// The carrier's service is started (init and pre-login check) before the helper is handed on.
			final LoginHelper helper = currentHelper;
			helper.login(config, new LoginCallback2() {
				@Override
				public void onComplete(long code, String message) {
					callback.onResolved(code, message, helper);
				}
			});
		} else {
			callback.onResolved(0L, "", currentHelper);
		}
	}
}
