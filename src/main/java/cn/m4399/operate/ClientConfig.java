/*
 * Holds two sets of app credentials and two API endpoints, filled from a server response whose
 * "config" field carries an encrypted, Base64-encoded JSON document. As a JsonResponseHandler,
 * validate decides whether a response is usable, and parse then decrypts the config and copies
 * values out of its "app" and "api" objects into the fields. isComplete reports whether all six
 * fields ended up non-empty, and the getters expose them. Decryption or JSON failures are printed
 * and leave the fields as they were.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import cn.m4399.operate.support.network.JsonResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements JsonResponseHandler, Serializable {

    private static final long serialVersionUID = 5248967882356067238L;
    private static final String EMPTY_KEY = "";
    private static final String CHARSET = "utf-8";
    private static final byte[] IV = {};
    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
    private String telecomAppId;
    private String telecomSecret;
    private String telecomApi;
    private String appId;
    private String secret;
    private String api;

    /**
     * Removes backslashes, Base64-decodes with NO_WRAP, then decrypts with DES/CBC/PKCS5Padding
     * using a key built from EMPTY_KEY's UTF-8 bytes and an IvParameterSpec over IV. Any exception
     * from key setup, cipher init, decoding or padding is printed, and "{}" is returned instead.
     * parse then builds an empty object and sets no fields.
     */
    private String decryptConfig(String encryptConfig) {
        try {
            // The regex literal matches one backslash character, so every backslash in the input
            // is dropped before Base64 decoding.
            String config = encryptConfig.replaceAll("\\\\", "");
            final byte[] keyBytes = EMPTY_KEY.getBytes(CHARSET);

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));

            byte[] base64Decoded = Base64.decode(config.getBytes(CHARSET), Base64.NO_WRAP);

            byte[] finalData = cipher.doFinal(base64Decoded);

            return new String(finalData, CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * 'code' must be 100, and 'result' cannot be null.
     */
    @Override
    public boolean validate(int httpCode, JSONObject response) {
        // A missing or non-numeric "code" reads as 0 through optInt and fails the check. isNull is
        // true both for an absent "result" key and for a JSON null.
        return httpCode == 200 && response.optInt("code") == 100 && !response.isNull("result");
    }

    @Override
    public void parse(JSONObject response) {
        try {

            // optString yields "" rather than null when "config" is absent, so decryptConfig never
            // receives null.
            String encryptConfig = response.optString("config");
            String plainConfig = decryptConfig(encryptConfig);

            JSONObject configJson = new JSONObject(plainConfig);

            JSONObject app = configJson.optJSONObject("app");
            if (app != null) {
                // Each sub-object is optional, and a missing one leaves its two fields untouched.
                // For example, a payload with only an "api" object updates telecomApi and api but
                // keeps any earlier credentials.
                JSONObject telecom = app.optJSONObject("tianyi");
                if (telecom != null) {
                    telecomAppId = telecom.optString("appId");
                    telecomSecret = telecom.optString("secret");
                }

                JSONObject mobile = app.optJSONObject("");
                if (mobile != null) {
                    appId = mobile.optString("appId");
                    secret = mobile.optString("secret");
                }
            }

            JSONObject api = configJson.optJSONObject("api");
            if (api != null) {
                telecomApi = api.optString("tianyi");
                // The local JSONObject shadows the field, so the field needs this.
                this.api = api.optString("");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when all six strings are non-null and non-empty. TextUtils.isEmpty treats
     * null as empty, so an instance that was never parsed returns false.
     */
    boolean isComplete() {
        return (!TextUtils.isEmpty(telecomAppId)
                && !TextUtils.isEmpty(telecomSecret)
                && !TextUtils.isEmpty(telecomApi)
                && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(secret)
                && !TextUtils.isEmpty(api));
    }

    public String getTelecomAppId() {
        return telecomAppId;
    }

    public String getTelecomSecret() {
        return telecomSecret;
    }

    public String getTelecomApi() {
        return telecomApi;
    }


    public String getAppId() {
        return appId;
    }

    public String getSecret() {
        return secret;
    }

    public String getApi() {
        return api;
    }

    @NonNull
    @Override
    public String toString() {
        return "ClientConfig{" +
                "keyTelecom='" + telecomAppId + '\'' +
                ", secretTelecom='" + telecomSecret + '\'' +
                ", apiTelecom='" + telecomApi + '\'' +
                "" + appId + '\'' +
                "" + secret + '\'' +
                "" + api + '\'' +
                '}';
    }
}
