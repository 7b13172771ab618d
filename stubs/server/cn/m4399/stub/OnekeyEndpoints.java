/*
 * Stand-in for the platform's one-key login config service (carrier one-key login). The third-login switch is the
 * label-index key sdk_third_login_swith, which AccountEndpoints answers from state.misc ("label:" + key, e.g.
 * {"func_switch": 1}). The config answers code 100 with the app's carrier config from state.misc ("onekey:" + app id,
 * or {} when none is set), Base64-wrapped: the stand-in holds none of the client's keys.
 */
package cn.m4399.stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

class OnekeyEndpoints {
	static void register(final PlatformServer s) {
		s.route("/openapiv2/quicklogin-config.html", r -> {
			Object config = s.state.misc.getOrDefault("onekey:" + r.param("app_id"), new JSONObject());
			String wrapped = Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8));
			return NetworkEndpoints.answer(100, "", new JSONObject().put("app_id", r.param("app_id")).put("config", wrapped));
		});
	}
}
