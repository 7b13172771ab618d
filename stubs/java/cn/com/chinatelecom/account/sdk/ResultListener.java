/* Stand-in for the China Telecom login SDK (outside code, a sign-in service): its result listener. */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
	void onResult(String result);
}
