/*
 * Fills an anti-addiction banner from a heartbeat JSON object and returns itself for chaining.
 * link and action are never null after parse, because ActionTip.parse and ActionEntity.parse give
 * empty objects when a key is missing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Anti-addiction banner: content with an optional link, shown for duration seconds.
 */
public class BubbleEntity {
    public String content = "";
    public ActionTip link;
    public String tag = "";
    public long duration;
    public ActionEntity action;

    public BubbleEntity parse(JSONObject json) {
        content = json.optString("content");
        link = ActionTip.parse(json.optJSONObject("link"));
        tag = json.optString("tag");
        duration = json.optLong("duration");
        action = ActionEntity.parse(json.optJSONObject("action"));
        return this;
    }
}
