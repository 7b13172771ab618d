package cn.m4399.operate;

/** A one-key login's account: its session (a refresh token) and uid. */
public class LoginAccount {
	private final String session;
	private final String uid;

	private LoginAccount(String session, String uid) {
		this.session = session;
		this.uid = uid;
	}

	static LoginAccount copyOf(LoginExchangeData data) {
		return new LoginAccount(data.session, data.uid);
	}

	public String getSession() {
		return session;
	}

	public String getUid() {
		return uid;
	}
}
