/*
 * Parses the result object of a heartbeat answer into its token, polling interval, countdown and
 * the optional popups the server attaches. validate runs the answer through JsonChecker's
 * requireNotEmpty on "result". parse fills each popup field only when its key holds an object, so
 * absent popups stay null. Entries of params are built by their type code through parseEntity and
 * kept by key; an entry with an unknown type or a non-object value is dropped. Countdown reads the
 * steps of the action object and the bubble for each step.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.support.network.JsonResponseHandler;

/**
 * The "result" of a heartbeat answer: token, interval, and the popups the server asks for.
 * params holds the popups that buttons and the loading dialog open by key; each entry names its
 * kind in "type" (1 dialog, 2 bubble, 3 real-name popup, 4 manual check, 5 visitor tip).
 */
public class ActionStatus implements JsonResponseHandler {
    public String token = "";
    public int interval;
    public int countdown;
    public AgaEntity dialog;
    public AgaEntity nextDialog;
    public PopupEntity popup;
    public DualPopupEntity dualPopup;
    public PopupInfo loading;
    public BubbleEntity bubble;
    /**
     * parse adds to this map without clearing it, so parsing a second answer into the same
     * instance adds or replaces entries instead of resetting them.
     */
    public Map<String, Object> params = new HashMap<>();
    public Countdown action;

    @Override
    public boolean validate(int httpCode, JSONObject response) {
        return new JsonChecker().requireNotEmpty("result").check(response);
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        interval = result.optInt("interval");
        countdown = result.optInt("countdown");
        JSONObject o;
        if ((o = result.optJSONObject("dialog")) != null) dialog = new AgaEntity().parse(o);
        if ((o = result.optJSONObject("next_dialog")) != null) nextDialog = new AgaEntity().parse(o);
        if ((o = result.optJSONObject("popup")) != null) popup = new PopupEntity().parse(o);
        if ((o = result.optJSONObject("dual_popup")) != null) dualPopup = new DualPopupEntity().parse(o);
        if ((o = result.optJSONObject("bubble")) != null) bubble = new BubbleEntity().parse(o);
        // PopupInfo's parse fills the object it is called on, so the object is created first.
        if ((o = result.optJSONObject("loading")) != null) {
            loading = new PopupInfo();
            loading.parse(o);
        }
        if ((o = result.optJSONObject("action")) != null) action = new Countdown(o);
        JSONObject entries = result.optJSONObject("params");
        if (entries != null) {
            for (Iterator<String> it = entries.keys(); it.hasNext(); ) {
                String key = it.next();
                // optJSONObject gives null for a value that is not an object, and parseEntity
                // returns null for it, so that key is skipped.
                Object entity = parseEntity(entries.optJSONObject(key));
                if (entity != null) {
                    params.put(key, entity);
                }
            }
        }
    }

    private static Object parseEntity(JSONObject o) {
        if (o == null) return null;
        // A missing type reads as 0 and falls to the default case, which drops the entry.
        switch (o.optInt("type")) {
            case 1: return new AgaEntity().parse(o);
            case 2: return new BubbleEntity().parse(o);
            case 3: return new PopupEntity().parse(o);
            case 4: return new DualPopupEntity().parse(o);
            case 5: return new VisitorEntity().parse(o);
            default: return null;
        }
    }

    /**
     * Countdown of a 202 answer: the remaining seconds at which a bubble shows.
     */
    public static class Countdown {
        public final List<Integer> steps = new ArrayList<>();
        public final Map<Integer, BubbleEntity> bubbles = new HashMap<>();

        Countdown(JSONObject json) {
            JSONArray array = json.optJSONArray("steps");
            // Steps keep the server's order, including any duplicates. A missing array leaves
            // steps empty, and so no bubbles are read.
            for (int i = 0; array != null && i < array.length(); i++) {
                steps.add(array.optInt(i));
            }
            JSONObject entries = json.optJSONObject("bubbles");
            for (int step : steps) {
                // Bubbles are looked up by the step's decimal text; for example, step 60 reads the
                // key "60". A step with no bubble entry gets nothing in the map.
                JSONObject o = entries == null ? null : entries.optJSONObject(String.valueOf(step));
                if (o != null) {
                    bubbles.put(step, new BubbleEntity().parse(o));
                }
            }
        }
    }
}
