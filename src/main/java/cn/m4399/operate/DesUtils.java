/*
 * DES helpers: crypt either encrypts UTF-8 text into a Base64 string or Base64-decodes and
 * decrypts back to text, chosen by the Cipher mode. The private encrypt and decrypt wrappers only
 * fix the mode.
 */
package cn.m4399.operate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DesUtils {
    private static String encrypt(final String rawString, final String secureKey) {
        return crypt(Cipher.ENCRYPT_MODE, rawString, secureKey);
    }

    private static String decrypt(final String encodedString, final String secureKey) {
        return crypt(Cipher.DECRYPT_MODE, encodedString, secureKey);
    }

    public static String crypt(int mode, String input, String secureKey) {
        try {
            // The key bytes come from the platform default charset. Any exception, including a
            // rejected key, makes crypt return null.
            SecretKeySpec key = new SecretKeySpec(secureKey.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(mode, key);

            byte[] bytes = mode == Cipher.DECRYPT_MODE ? Base64Codec.decode(input) : input.getBytes("UTF-8");
            byte[] finalData = cipher.doFinal(bytes);

            // Decrypted bytes become a String through the platform default charset, while
            // encryption reads its input as UTF-8.
            return mode == Cipher.DECRYPT_MODE ? new String(finalData) : Base64Codec.encode(finalData);
        } catch (Exception e) {
            return null;
        }
    }
}
