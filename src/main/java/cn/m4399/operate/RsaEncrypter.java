/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64 X.509 bytes, using PKCS#1
 * padding. The input is split into chunks no longer than the cipher's block size, each chunk is
 * encrypted separately, and the ciphertexts are joined; any failure yields null.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaEncrypter {
    private static final String ALGORITHM = "RSA";
    private static final String CIPHER_INSTANCE = "RSA/ECB/PKCS1Padding";

    private static PublicKey createPublicKey(String algorithm, String publicKey)
        throws NoSuchAlgorithmException, Exception {
        return KeyFactory.getInstance(algorithm)
            .generatePublic(new X509EncodedKeySpec(Base64Codec.decode(publicKey)));
    }

    /**
     * Encrypt plain text block by block with a base64 format RSA public key.
     *
     * @param plainText  string data to be encrypted, UTF-8 encoding.
     * @param publicKey public key, base64 encoding.
     * @return encrypted bytes, or null on failure.
     */
    public static byte[] encrypt(String plainText, String publicKey) {
        ByteArrayOutputStream body = null;
        byte[] encoded = null;
        try {
            PublicKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(
                    new X509EncodedKeySpec(Base64Codec.decode(publicKey)));
            Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = plainText.getBytes("UTF-8");
            int blockSize = cipher.getBlockSize();

            body = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += blockSize) {
                // The last chunk takes the remainder: with a block size of 100 and 250 input
                // bytes, the chunks are 100, 100 and 50 bytes.
                int k = (data.length - i < blockSize) ? (data.length - i) : blockSize;
                // Each doFinal call encrypts one chunk on its own, so the output is a run of
                // separate RSA blocks that a receiver must split again.
                body.write(cipher.doFinal(data, i, k));
            }

            // Reached only when every chunk succeeded; an exception leaves encoded null, which is
            // then returned.
            encoded = body.toByteArray();
        } catch (Exception e) {
            // Ignore.
        } finally {
            try {
                if (body != null) {
                    body.close();
                }
            } catch (IOException ignore) {
            }
        }
        return encoded;
    }
}
