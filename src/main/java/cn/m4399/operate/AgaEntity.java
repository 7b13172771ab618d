/*
 * Fills an anti-addiction dialog's texts, remaining time, link tip and two button actions from a
 * heartbeat JSON object. parse returns the same instance, so it chains onto the constructor. The
 * label methods render the buttons' labels as HTML.
 */
package cn.m4399.operate;

import android.text.Html;

import org.json.JSONObject;

/**
 * Anti-addiction dialog sent by the heartbeat: texts, remaining time and two buttons.
 */
public class AgaEntity {
    public String title = "";
    public String text = "";
    public ActionTip tip;
    public long remainSeconds;
    public String timeFormat = "";
    public float transparency = 0.6f;
    public boolean forceShow;
    public boolean firstInstall;
    private ActionEntity positive;
    private ActionEntity negative;

    public AgaEntity parse(JSONObject json) {
        title = json.optString("title");
        text = json.optString("text");
        JSONObject link = json.optJSONObject("tip");
        // tip stays null when there is no link object. The two buttons below are always set, and
        // are empty when their keys are absent.
        tip = link == null ? null : ActionTip.parse(link);
        remainSeconds = json.optLong("remain_seconds");
        timeFormat = json.optString("time_format");
        // A missing transparency keeps the default of 0.6; a value that is present replaces it.
        transparency = (float) json.optDouble("transparency", 0.6);
        forceShow = json.optInt("force_show") == 1;
        firstInstall = json.optInt("first_install") == 1;
        positive = ActionEntity.parse(json.optJSONObject("positive"));
        negative = ActionEntity.parse(json.optJSONObject("negative"));
        return this;
    }

    /**
     * Needs parse to have run first, because positive is null until then.
     */
    public CharSequence positiveLabel() {
        return Html.fromHtml(positive.label);
    }

    public CharSequence negativeLabel() {
        return Html.fromHtml(negative.label);
    }

    public ActionEntity getPositiveAction() {
        return positive;
    }

    public ActionEntity getNegativeAction() {
        return negative;
    }
}
