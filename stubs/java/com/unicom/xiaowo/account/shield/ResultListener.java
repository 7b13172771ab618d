/* Stand-in for the China Unicom account-shield SDK (outside code): its result listener. */
package com.unicom.xiaowo.account.shield;

public interface ResultListener {
	void onResult(String result);
}
