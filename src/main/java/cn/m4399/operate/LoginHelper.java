/*
 * Carrier helpers implement the seven abstract methods. The defaults only forward to them, and
 * getUser turns the helper's session task into a LoginUser.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * A carrier's one-key login helper. getName, checkSupport and
 * negotiate are QuickLoginManager's names for getChannelName, checkSession and verify.
 */
public interface LoginHelper {
	String getChannelName();

	boolean isInitialized();

	void login(ClientConfig config, LoginCallback2 callback);

	Task getSession();

	void checkSession(LoginCallback2 callback);

	void login(Activity activity, ClientConfig config, LoginPanel panel, LoginCallback callback, AccountListCallback accountCallback);

	void verify(String token);

	default String getName() {
		return getChannelName();
	}

	default void checkSupport(LoginCallback2 callback) {
		checkSession(callback);
	}

	default void negotiate(String id) {
		verify(id);
	}

	default LoginUser getUser() {
		Task session = getSession();
		// The code and message are copied from the session task; with no task, the user gets code
		// 80103 and an empty message.
		return session != null ? new LoginUser(session.code, getChannelName(), session.message)
				: new LoginUser(80103L, getChannelName(), "");
	}
}
