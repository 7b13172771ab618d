/*
 * Fills a popup description from server JSON, handing each nested object to ActionTip,
 * AccountEntry or ActionEntity to parse.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Manual-check popup (type 4): texts, links, and the actions of its close icon (primary) and
 * account entry (secondary).
 */
public class DualPopupEntity {
    public boolean firstInstall;
    public ActionTip close;
    public AccountEntry accountEntry;
    public String title = "";
    public String warnText = "";
    public int warnIconType;
    public String tipText = "";
    public ActionTip foreignEntry;
    public ActionTip linkEntry;
    public ActionTip reviewEntry;
    public ActionTip destroyEntry;
    public float dimAmount = 0.6f;
    public ActionEntity primaryAction;
    public ActionEntity secondaryAction;

    /**
     * Missing keys overwrite earlier values: strings become empty, numbers become 0, and
     * first_install is true only when it equals 1. Absent nested objects reach their parsers as
     * null, so those parsers decide what such fields hold. The method mutates and returns this, so
     * one instance can be filled again.
     */
    public DualPopupEntity parse(JSONObject json) {
        firstInstall = json.optInt("first_install") == 1;
        close = ActionTip.parse(json.optJSONObject("close"));
        accountEntry = new AccountEntry(json.optJSONObject("account"));
        title = json.optString("title");
        warnText = json.optString("warn_tip");
        warnIconType = json.optInt("warn_icon");
        tipText = json.optString("tip");
        foreignEntry = ActionTip.parse(json.optJSONObject("foreign"));
        linkEntry = ActionTip.parse(json.optJSONObject("contact"));
        reviewEntry = ActionTip.parse(json.optJSONObject("review"));
        destroyEntry = ActionTip.parse(json.optJSONObject("destroy"));
        // transparency sets dimAmount, which falls back to 0.6 when the key is absent or not a
        // number.
        dimAmount = (float) json.optDouble("transparency", 0.6);
        primaryAction = ActionEntity.parse(json.optJSONObject("primary"));
        secondaryAction = ActionEntity.parse(json.optJSONObject("secondary"));
        return this;
    }

    /**
     * Adds nothing to PopupEntity.AccountButton; it gives the account entry its own type under
     * this entity.
     */
    public static class AccountEntry extends PopupEntity.AccountButton {
        AccountEntry(JSONObject json) {
            super(json);
        }
    }
}
