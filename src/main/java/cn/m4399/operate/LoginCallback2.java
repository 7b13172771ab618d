package cn.m4399.operate;

/**
 * A one-key step's code and message (0 is success). Callers report it as onResult and onError.
 */
public interface LoginCallback2 {
	void onComplete(long code, String message);

	default void onResult(long code, String message) {
		onComplete(code, message);
	}

	default void onError(long code, String message) {
		onComplete(code, message);
	}
}
