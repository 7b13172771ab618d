/* Stand-in for the China Unicom account-shield SDK (outside code): the session key and AES decryption of answers. */
package com.unicom.xiaowo.account.shield.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	public static String generateKey() {
		byte[] key = new byte[8];
		new SecureRandom().nextBytes(key);
		StringBuilder hex = new StringBuilder();
		for (byte b : key) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static String decrypt(String data, String key) throws Exception {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}
}
