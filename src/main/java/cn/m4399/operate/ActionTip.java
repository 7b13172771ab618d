package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A text with a link of an anti-addiction popup, opened in a page or through the game box router.
 */
public class ActionTip {
    public String text = "";
    public String url = "";
    public String title = "";
    public int routerId;
    public String routerParams = "";

    public static ActionTip parse(JSONObject json) {
        ActionTip tip = new ActionTip();
        if (json != null) {
            tip.text = json.optString("text");
            tip.url = json.optString("url");
            tip.title = json.optString("title");
            tip.routerId = json.optInt("router_id");
            tip.routerParams = json.optString("router_params");
        }
        return tip;
    }
}
