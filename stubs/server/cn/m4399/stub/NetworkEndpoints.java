/*
 * Stand-in for the platform server's game configuration answer (game-conf.html) and for the image files the
 * SDK's ImageLoader fetches. Answers come from PlatformServer.State (gameConfigs, configError) and the request.
 */
package cn.m4399.stub;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;

class NetworkEndpoints {
	static void register(final PlatformServer s) {
		s.route("/openapiv2/game-conf.html", r -> gameConf(s.state, r));
		s.route("/stub/image.png", NetworkEndpoints::image);
	}

	/** The per-game overrides a test put in state.gameConfigs (by the device's game_key, or "" for any game) over the defaults. */
	static JSONObject gameConf(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		if (r.param("device").isEmpty()) return answer(400, "device missing", null);
		if (st.configError != 0) return answer(st.configError, "config error " + st.configError, null);
		String gameKey = new JSONObject(r.param("device")).optString("game_key");
		JSONObject result = new JSONObject()
				.put("operate_config", new JSONObject()
						.put("game_name", "Stand-in game " + gameKey)
						.put("heartbeat_time_interval", 20)
						.put("gamewatcher_time_interval", 5)
						.put("customer_tel", "")
						.put("game_ping_address", "localhost")
						.put("game_mt_state", 0))
				.put("popwindow_config", new JSONObject()
						.put("game_assist_enabled", 1)
						.put("user_center_url", "https://m.4399api.com/openapiv2/"))
				.put("common_config", new JSONObject())
				.put("pay_config", new JSONObject().put("pay_order_lifetime", 48).put("pay_channels", new JSONObject()));
		for (String key : new String[]{"", gameKey}) {
			JSONObject over = st.gameConfigs.get(key);
			if (over != null) merge(result, over);
		}
		return answer(200, "", result);
	}

	static void merge(JSONObject into, JSONObject from) throws Exception {
		for (Iterator<String> it = from.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = from.get(k);
			if (v instanceof JSONObject && into.optJSONObject(k) != null) merge(into.getJSONObject(k), (JSONObject) v);
			else into.put(k, v);
		}
	}

	static JSONObject answer(int code, String message, Object result) throws Exception {
		JSONObject o = new JSONObject().put("code", code).put("message", message);
		if (result != null) o.put("result", result);
		return o;
	}

	/** A solid PNG of the size (w, h) and colour (rgb hex) the query asks for. */
	static Object image(PlatformServer.Request r) throws Exception {
		int w = r.param("w").isEmpty() ? 16 : Integer.parseInt(r.param("w"));
		int h = r.param("h").isEmpty() ? 16 : Integer.parseInt(r.param("h"));
		int rgb = r.param("rgb").isEmpty() ? 0x3366cc : Integer.parseInt(r.param("rgb"), 16);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
