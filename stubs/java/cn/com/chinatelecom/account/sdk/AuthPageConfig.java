/* Stand-in for the China Telecom login SDK (outside code): the auth page's layout and its login button. */
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
	final int layoutId;
	final int loginButtonId;

	public AuthPageConfig(int layoutId, int loginButtonId) {
		this.layoutId = layoutId;
		this.loginButtonId = loginButtonId;
	}
}
