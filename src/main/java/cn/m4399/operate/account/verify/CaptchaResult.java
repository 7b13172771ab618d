package cn.m4399.operate.account.verify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a verify dialog collected; sent to the server as one JSON text under "captcha".
 */
public class CaptchaResult {
    private final JSONObject fields = new JSONObject();

    public CaptchaResult put(String key, String value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getCaptcha() {
        return fields.toString();
    }
}
