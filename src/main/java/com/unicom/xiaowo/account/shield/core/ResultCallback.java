/*
 * Turns an authentication outcome into a JSON string with resultCode, resultMsg, resultData and
 * operatorType and passes it to the wrapped AuthCallback at most once. Each reporting method
 * clears the callback after delivery, so later calls on the same instance return without output.
 */
package com.unicom.xiaowo.account.shield.core;

import android.text.TextUtils;

import org.json.JSONObject;

class ResultCallback {
    /**
     * Null means nothing more will be reported; set once by the constructor and cleared after the
     * first delivered result.
     */
    private ShieldRequest.AuthCallback callback = null;

    public ResultCallback(ShieldRequest.AuthCallback cb) {
        callback = cb;
    }

    public void onSuccess(String msg, String authResult) {
        try {
            if (callback == null) return;
            JSONObject obj = new JSONObject();
            obj.put("resultCode", 0);
            obj.put("resultMsg", msg);
            // A non-empty authResult is parsed so resultData nests as a JSON object; if it is not
            // valid JSON the exception is caught, nothing is delivered and the callback stays set.
            if (!TextUtils.isEmpty(authResult)) {
                JSONObject d = new JSONObject(authResult);
                obj.put("resultData", d);
            } else {
                obj.put("resultData", "");
            }
            obj.put("operatorType", "CU");
            callback.onResult(obj.toString());
            // Cleared only after onResult returns, so a callback that throws leaves this instance
            // able to report again.
            callback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onErrorWithTrace(int code, String msg, String traceId) {
        try {
            if (callback == null) return;
            JSONObject obj = new JSONObject();
            obj.put("resultCode", code);
            obj.put("resultMsg", msg);
            obj.put("resultData", "");
            obj.put("traceId", traceId);
            obj.put("operatorType", "CU");
            callback.onResult(obj.toString());
            callback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onError(int code, String msg) {
        // Same payload as the traced variant, with an empty traceId.
        onErrorWithTrace(code, msg, "");
    }
}
