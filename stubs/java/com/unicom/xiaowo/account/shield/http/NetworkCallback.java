/* Stand-in for the China Unicom account-shield SDK (outside code): its network callback. */
package com.unicom.xiaowo.account.shield.http;

public interface NetworkCallback {
	void onResponse(int code, String body);
}
