/*
 * Stand-in for the China Unicom account-shield SDK (outside code): the carrier's number-auth request, which
 * only the carrier's gateway over mobile data can answer. Here no such gateway exists: the request answers
 * the network-failure code.
 */
package com.unicom.xiaowo.account.shield.http;

import android.content.Context;

public class NetworkManager {
	private static final NetworkManager INSTANCE = new NetworkManager();

	public static NetworkManager getInstance() {
		return INSTANCE;
	}

	public void request(Context context, int isCache, String sessionKey, final NetworkCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(10003, "no carrier gateway");
			}
		}).start();
	}
}
