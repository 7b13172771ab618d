package cn.m4399.operate;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Personal fields (phone, name, ID number...) leave the device encrypted: AES/ECB/PKCS5Padding with the
 * MD5 of the field's key as the 128-bit key, sent as Base64. The server decrypts them with the same key.
 */
public class PhoneCipher {

    /**
     * "" for an empty text.
     */
    public static String encrypt(String key, String text) {
        if (TextUtils.isEmpty(text)) return "";
        try {
            byte[] secret = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
            return Base64Codec.encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands the main URL on, or the backup when the main one is empty; fails when both are.
     */
    public static void pickUrl(ResultCallback<String> callback, String url, String backupUrl) {
        String picked = TextUtils.isEmpty(url) ? backupUrl : url;
        if (TextUtils.isEmpty(picked)) {
            callback.onResult(new OperationResult<String>(OperationResult.FAILED_RESULT));
        } else {
            callback.onResult(new OperationResult<String>(OperationResult.CODE_SUCCESS, true, "", picked));
        }
    }
}
