/* Stand-in for the China Unicom account-shield SDK (outside code): its log reporter, written to Logcat. */
package com.unicom.xiaowo.account.shield.util;

import android.util.Log;

public class HostReporter {
	private static boolean debug;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	public static void report(String host) {
		if (debug) {
			Log.d("UniAccount", "host: " + host);
		}
	}

	public static void error(String message) {
		Log.e("UniAccount", String.valueOf(message));
	}
}
