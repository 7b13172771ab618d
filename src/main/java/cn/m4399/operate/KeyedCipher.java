/*
 * Encrypt and decrypt share one helper that builds a fresh AES/ECB/PKCS5Padding cipher on each
 * call and processes the whole input at once.
 */
package cn.m4399.operate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-character session key. Any failure gives null.
 */
public final class KeyedCipher {
	public static byte[] encrypt(String key, byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(String key, byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] crypt(int mode, String key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// A key whose UTF-8 bytes are not a valid AES key length makes init throw.
			cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
