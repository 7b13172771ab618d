package cn.m4399.operate;

/**
 * The one-key login result. Callers report it as onLoginFinished (failures) and onSuccess (exchange).
 */
public interface LoginCallback {
	void onLoginResult(long code, String message, LoginAccount account);

	default void onLoginFinished(long code, String message, LoginAccount account) {
		onLoginResult(code, message, account);
	}

	default void onSuccess(long code, String message, LoginAccount account) {
		onLoginResult(code, message, account);
	}
}
