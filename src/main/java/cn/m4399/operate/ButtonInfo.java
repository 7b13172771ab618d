package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A button of a server-described dialog: its label.
 */
public class ButtonInfo {
    private String text = "";

    /**
     * A null object leaves the label empty.
     */
    public ButtonInfo fromJson(JSONObject json) {
        if (json != null) {
            text = json.optString("text");
        }
        return this;
    }

    public String getText() {
        return text;
    }
}
