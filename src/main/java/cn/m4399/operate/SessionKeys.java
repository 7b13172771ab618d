/*
 * Builds a 16-character key by drawing each character from 62 letters and digits with one shared
 * SecureRandom, so every call returns a fresh key.
 */
package cn.m4399.operate;

import java.security.SecureRandom;

/**
 * Makes a random 16-character key for one PayloadCodec.
 */
public final class SessionKeys {
	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generate() {
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			// nextInt(62) gives an index from 0 to 61, so each character of CHARS is equally
			// likely.
			key.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return key.toString();
	}
}
