package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A button of an anti-addiction popup: what it shows and what it does (type, and the params key
 * of the popup it opens for "new_popups").
 */
public class ActionEntity {
    public String type = "";
    public String label = "";
    public String nextKey = "";

    public static ActionEntity parse(JSONObject json) {
        ActionEntity action = new ActionEntity();
        if (json != null) {
            action.type = json.optString("type");
            action.label = json.optString("label");
            action.nextKey = json.optString("next_key");
        }
        return action;
    }
}
