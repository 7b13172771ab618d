/*
 * Popup settings read from a JSON response. validate requires "code" equal to 200 and a non-empty
 * "result", and parse copies the fields.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonResponseHandler;

public class PopupInfo implements JsonResponseHandler {

    public String content;
    public String popupId;
    public int last;
    public String nextKey;
    public float transparency = 0.6f;

    @Override
    public boolean validate(int httpCode, JSONObject response) {
        return new JsonChecker().requireValue(200, "code").requireNotEmpty("result").check(response);
    }

    @Override
    public void parse(JSONObject response) {
        content = response.optString("content");
        popupId = response.optString("popup_id", "");
        last = response.optInt("last");
        nextKey = response.optString("next_key");
        String transparencyStr;
        // The transparency is replaced only when the text is non-empty. For example "0.8" sets
        // 0.8, while a missing field keeps 0.6.
        if (!TextUtils.isEmpty((transparencyStr = response.optString("transparency")))) {
            transparency = Float.parseFloat(transparencyStr);
        }
    }
}
