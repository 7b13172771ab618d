/*
 * Holds the under-age prompt read from a JSON response: a title, a tip and two buttons.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonResponseHandler;

public class UnderAgeInfo implements JsonResponseHandler {

    private String title;
    private String underAgeTip;
    private ButtonInfo confirmButton;
    private ButtonInfo cancelButton;

    public String getTitle() {
        return title;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public ButtonInfo getConfirmButton() {
        return confirmButton;
    }

    public ButtonInfo getCancelButton() {
        return cancelButton;
    }

    @Override
    public boolean validate(int code, JSONObject response) {
        // Accepts the response only when its "code" field equals 200 and its "result" field is not
        // empty.
        return new JsonChecker().requireValue(200, "code")
            .requireNotEmpty("result").check(response);
    }

    @Override
    public void parse(JSONObject response) {
        // Missing text fields default to empty strings; the buttons are built from the "btn_ok"
        // and "btn_cancel" objects, which optJSONObject returns as null when absent.
        title = response.optString("title", "");
        underAgeTip = response.optString("under_age_tip", "");
        confirmButton = new ButtonInfo().fromJson(response.optJSONObject("btn_ok"));
        cancelButton = new ButtonInfo().fromJson(response.optJSONObject("btn_cancel"));
    }
}
