/* Stand-in for the China Unicom account-shield SDK (outside code): Base64 decoding of its stored names. */
package com.unicom.xiaowo.account.shield.util;

import android.util.Base64;

public class ByteUtil {
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
