/*
 * Encrypts text to lowercase hex, and decrypts it back, with AES in ECB mode and PKCS5 padding,
 * keyed by the UTF-8 bytes of KEY. Each call builds a new Cipher, so calls share only KEY.
 */
package cn.m4399.operate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over text, carried as hex. The build holds no key: whoever uses it sets KEY (16 characters).
 * Any failure gives null.
 */
public final class AesHexCipher {
	public static String KEY;

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// The mask keeps a negative byte from sign-extending, so -1 becomes "ff" rather than a
			// longer string.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static String encrypt(String text) {
		try {
			return bytesToHex(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	public static String decrypt(String hex) {
		try {
			// Each pair of hex digits gives one byte; for example, "0a1f" gives 0x0a and 0x1f.
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
