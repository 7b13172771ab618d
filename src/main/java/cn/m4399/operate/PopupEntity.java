/*
 * Holds the server's description of the real-name popup and fills itself from one JSON object.
 * parse overwrites every field from that object and returns the same instance, so the field
 * initializers only show before parse is called. Nested button and action objects are read by
 * ActionTip.parse, ActionEntity.parse and AccountButton.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Real-name popup: texts, the two inputs, links, and the actions of its close icon (primary) and
 * account entry (secondary).
 */
public class PopupEntity {
    public boolean firstInstall;
    public ActionTip close;
    public AccountButton defaultAccount;
    public AccountButton finishAccount;
    public String title = "";
    public String warnTip = "";
    public int warnIconType;
    public String nameLabel = "";
    public String serialLabel = "";
    public String nameHint = "";
    public String serialHint = "";
    public int nameLength;
    public int serialLength;
    public String tip = "";
    public ActionTip foreign;
    public ActionTip contact;
    public ActionTip commit;
    public ActionTip destroy;
    public float dimAmount = 0.6f;
    public ActionEntity primaryAction;
    public ActionEntity secondaryAction;

    /**
     * Missing strings come back as "" and missing ints as 0, from optString and optInt. Only
     * name_length, serial_length and transparency have their own fallbacks, of 30, 18 and 0.6.
     */
    public PopupEntity parse(JSONObject json) {
        // Only the value 1 counts as true; 0, 2 or a missing key all give false.
        firstInstall = json.optInt("first_install") == 1;
        close = ActionTip.parse(json.optJSONObject("close"));
        defaultAccount = new AccountButton(json.optJSONObject("account"));
        finishAccount = new AccountButton(json.optJSONObject("finish_account"));
        title = json.optString("title");
        warnTip = json.optString("warn_tip");
        warnIconType = json.optInt("warn_icon");
        nameLabel = json.optString("name_label");
        serialLabel = json.optString("serial_label");
        nameHint = json.optString("name_hint");
        serialHint = json.optString("serial_hint");
        nameLength = json.optInt("name_length", 30);
        serialLength = json.optInt("serial_length", 18);
        tip = json.optString("tip");
        foreign = ActionTip.parse(json.optJSONObject("foreign"));
        contact = ActionTip.parse(json.optJSONObject("contact"));
        commit = ActionTip.parse(json.optJSONObject("commit"));
        destroy = ActionTip.parse(json.optJSONObject("destroy"));
        dimAmount = (float) json.optDouble("transparency", 0.6);
        primaryAction = ActionEntity.parse(json.optJSONObject("primary"));
        secondaryAction = ActionEntity.parse(json.optJSONObject("secondary"));
        return this;
    }

    public static class AccountButton {
        public final boolean visible;
        public final String text;

        /**
         * A null object, as when the key is absent, gives an invisible button with empty text.
         * Otherwise visible is true only for "visible": 1.
         */
        AccountButton(JSONObject json) {
            visible = json != null && json.optInt("visible") == 1;
            text = json == null ? "" : json.optString("text");
        }
    }
}
