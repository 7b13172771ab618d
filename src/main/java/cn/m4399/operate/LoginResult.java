/*
 * Turns a JSON login reply into a result object whose code is 0 on success. A missing "result" or
 * text that is not JSON gives code 80101. The token fields come from a nested "data" object when
 * there is one.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResult {
    private long code;
    private String message;
    /**
     * Package-visible, so callers read the token and auth code directly.
     */
    String accessToken;
    String authCode;
    private String expiredTime;
    private String operatorType;
    private String reqId;

    static LoginResult parse(String content) {
        final LoginResult result = new LoginResult();

        try {
            final JSONObject json = new JSONObject(content);
            // Without a "result" key the code is 80101, so isSuccess is false.
            result.code = json.optLong("result", 80101);
            result.message = json.optString("msg", "");
            result.reqId = json.optString("reqId");

            // Without a "data" object the token fields stay null, and toString prints them as
            // "null".
            final JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // The token is read from the "accessCode" key.
                result.accessToken = data.optString("accessCode", "");
                result.authCode = data.optString("authCode", "");
                result.expiredTime = data.optString("expiredTime", "");
                result.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            // Not JSON: failed like an answer without "result".
            result.code = 80101;
            // If the JSONObject constructor throws, message and reqId stay null.
            e.printStackTrace();
        }

        return result;
    }

    long getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return code == 0;
    }

    @Override
    public @NonNull
    String toString() {
        return "CtLoginResult{"
                + "code=" + code
                + ", message='" + message + '\''
                + ", accessToken='" + accessToken + '\''
                + ", authCode='" + authCode + '\''
                + ", expiredTime='" + expiredTime + '\''
                + ", operatorType='" + operatorType + '\''
                + ", reqId='" + reqId + '\''
                + '}';
    }
}
