package cn.m4399.operate;

/** Picks the one-key helper for the SIM's carrier (OperatorType) and keeps it as current. */
class LoginProvider {
	private TouchListener currentHelper;

	interface Callback {
		void onResolved(long code, String message, TouchListener helper);
	}

	TouchListener getCurrentHelper() {
		return currentHelper;
	}

	void resolveHelper(ClientConfig config, Callback callback) {
		OperatorType operator = OperatorType.detect();
		if (currentHelper == null || !currentHelper.getChannelName().equals(operator.name())) {
			currentHelper = operator.createLoginHelper();
		}
		if (currentHelper == null) {
			callback.onResolved(80102L, ResUtils.getString("m4399_login_error_unsupported_operator"), null);
		} else {
			callback.onResolved(0L, "", currentHelper);
		}
	}
}
