/*
 * Holds a visitor tip's title, destroy text and tip text plus two button actions. parse fills them
 * in place from a JSON object and returns this instance.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Anti-addiction tip for a visitor account, with two buttons.
 */
public class VisitorEntity {
    public String title = "";
    public String destroy = "";
    public String tip = "";
    private ActionEntity positive;
    private ActionEntity negative;

    public VisitorEntity parse(JSONObject json) {
        // optString gives "" for a missing key, so after parse the text fields hold "" rather than
        // null when a key is missing.
        title = json.optString("title");
        destroy = json.optString("destroy");
        tip = json.optString("tip");
        positive = ActionEntity.parse(json.optJSONObject("positive"));
        negative = ActionEntity.parse(json.optJSONObject("negative"));
        return this;
    }

    public String getPositiveText() {
        // Call only after parse, because positive and negative are null until then.
        return positive.label;
    }

    public String getNegativeText() {
        return negative.label;
    }

    public ActionEntity getPositiveAction() {
        return positive;
    }

    public ActionEntity getNegativeAction() {
        return negative;
    }
}
