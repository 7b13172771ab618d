/*
 * Stand-in for the platform's sign-in service (account area): login window labels, OAuth by session, by the login
 * page's callback and by refresh token, security verification with SMS codes it issues, activation codes, user
 * sync, logout and phone binding. Answers come from PlatformServer.State and the request. A test puts the accounts
 * in state.accounts (uid -> {uid, username, password, nick, phone, id_card, verify, activated, activation_code, sync,
 * refresh_token, user_type, account_type}) and the label answers in state.misc ("label:" + key).
 */
package cn.m4399.stub;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

class AccountEndpoints {
	static final String LOGIN_PAGE = "https://m.platform-api.example/openapi/oauth-login.html";
	private static final Random RANDOM = new Random();

	static void register(final PlatformServer s) {
		s.route("/openapiv2/label-index.html", r -> label(s.state, r));
		s.route("/openapiv2/oauth.html", r -> oauth(s.state, r));
		s.route("/openapi/oauth-login.html", r -> answer(200, "", new JSONObject().put("device", r.param("device"))));
		s.route("/openapi/oauth-callback.html", r -> callback(s.state, r));
		s.route("/openapiv2/oauth-getinfobyrefresh.html", r -> refresh(s.state, r));
		s.route("/openapiv2/oauth-out.html", r -> s.state.sessions.remove(r.param("state")) == null
				? answer(401, "not logged in", null) : answer(200, "logged out", null));
		s.route("/openapiv2/oauth-syncGameUser.html", r -> sync(s.state, r));
		s.route("/openapiv2/activation-info.html", r -> activationInfo(s.state, r));
		s.route("/openapiv2/activation-use.html", r -> activationUse(s.state, r));
		s.route("/openapiv2/oauth-sendPhoneCode.html", r -> sendCode(s.state, r));
		s.route("/openapiv2/oauth-doPhoneValidate.html", r -> validateCode(s.state, r));
		s.route("/openapiv2/oauth-geturl.html", r -> getUrl(s.state, r));
		s.route("/openapiv2/oauth-userInfoCheck.html", r -> {
			JSONObject acc = bySession(s.state, r);
			return acc == null ? answer(606, "login expired", null) : answer(200, "",
					new JSONObject().put("bind_phone", acc.optString("phone").isEmpty() ? "0" : "1"));
		});
	}

	static JSONObject label(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		Object label = st.misc.get("label:" + r.param("key"));
		return label == null ? answer(404, "no label " + r.param("key"), null) : answer(200, "", label);
	}

	/** A live session logs straight in (100) with a new state; otherwise the login page's addresses (607 no state, 608 expired). */
	static JSONObject oauth(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = bySession(st, r);
		if (acc != null) {  // a fresh state: a refresh (type 22) logs the old one out afterwards
			String token = "st-" + acc.optString("uid") + "-" + Long.toHexString(RANDOM.nextLong());
			st.sessions.put(token, acc.optString("uid"));
			return user(100, "", acc, token);
		}
		String page = LOGIN_PAGE + "?device=" + URLEncoder.encode(r.param("device"), StandardCharsets.UTF_8)
				+ "&usernames=" + URLEncoder.encode(r.param("usernames"), StandardCharsets.UTF_8);
		return new JSONObject().put("code", r.param("state").isEmpty() ? 607 : 608).put("message", "login needed")
				.put("login_url", page).put("login_url_backup", page + "&backup=1")
				.put("login_url_phone", page + "&phone=1").put("login_url_backup_phone", page + "&phone=1&backup=1");
	}

	/** Where the login page goes once the user typed a name and password. */
	static JSONObject callback(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		for (JSONObject acc : st.accounts.values()) {
			if (acc.optString("username").equals(r.param("username"))) {
				return acc.optString("password").equals(r.param("password"))
						? grant(st, acc, r) : answer(403, "wrong password", null);
			}
		}
		return answer(404, "no such user", null);
	}

	static JSONObject refresh(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		for (JSONObject acc : st.accounts.values()) {
			if (!r.param("refresh_token").isEmpty() && acc.optString("refresh_token").equals(r.param("refresh_token"))) {
				return grant(st, acc, r);
			}
		}
		return answer(401, "refresh token invalid", null);
	}

	/** Asks for the account's security verification until the request's captcha passes it, then opens a session. */
	static JSONObject grant(PlatformServer.State st, JSONObject acc, PlatformServer.Request r) throws Exception {
		int verify = acc.optInt("verify");
		if (verify != 0 && !verified(st, acc, verify, r.param("captcha"))) {
			String phone = acc.optString("phone");
			String masked = phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(7);
			JSONObject v = new JSONObject().put("type", verify)
					.put("phone", verify == 4 ? "1069" + acc.optString("uid") : masked)
					.put("extra", "YZ" + acc.optString("uid"));
			return new JSONObject().put("code", 101).put("verify", v)
					.put("message", r.param("captcha").isEmpty() ? "verification needed" : "verification failed");
		}
		String token = "st-" + acc.optString("uid") + "-" + Long.toHexString(RANDOM.nextLong());
		st.sessions.put(token, acc.optString("uid"));
		if (acc.optBoolean("sync")) {
			JSONObject config = new JSONObject().put("title", "Sync " + acc.optString("username"))
					.put("content", "Sync the game user of " + acc.optString("username"))
					.put("account", acc.optString("username")).put("nickname", acc.optString("nick"))
					.put("btn_ok", new JSONObject().put("name", "Sync"));
			return new JSONObject().put("code", 102).put("message", "sync needed")
					.put("user", userJson(acc, token)).put("config", config);
		}
		return user(200, "", acc, token);
	}

	static boolean verified(PlatformServer.State st, JSONObject acc, int verify, String captcha) throws Exception {
		if (captcha.isEmpty()) {
			return false;
		}
		JSONObject c = new JSONObject(captcha);
		if (!String.valueOf(verify).equals(c.optString("type"))) {
			return false;
		}
		switch (verify) {
			case 2:
				return acc.optString("phone").equals(c.optString("phone"));
			case 3:
				return acc.optString("id_card").equalsIgnoreCase(c.optString("id_card"));
			case 4:
				return st.misc.containsKey("sm:" + acc.optString("uid"));
			default:
				return acc.optString("phone").equals(c.optString("phone"))
						&& st.misc.remove("sms-ok:" + c.optString("sms_code")) != null;
		}
	}

	static JSONObject sync(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = bySession(st, r);
		if (acc == null) {
			return answer(401, "login expired", null);
		}
		acc.put("sync", false);
		return user(200, "synced", acc, r.param("state"));
	}

	/** The help page: it hands the account's activation code to the SDK's bridge. */
	static String activationInfo(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = bySession(st, r);
		String code = acc == null ? "" : acc.optString("activation_code");
		return "<html><body onload=\"native_activation_code_callback.onRequestFinished('" + code + "')\">"
				+ code + "</body></html>";
	}

	static JSONObject activationUse(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = bySession(st, r);
		if (acc == null) {
			return answer(401, "login expired", null);
		}
		if (!acc.optString("activation_code").equals(r.param("action_code"))) {
			return answer(400, "wrong activation code", null);
		}
		acc.put("activated", true);
		return answer(200, "activated", null);
	}

	static JSONObject sendCode(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		if (r.param("phone").isEmpty()) {
			return answer(400, "phone missing", null);
		}
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		// The code is only stored in state.misc under the request's device, and no message goes to
		// the phone, so a test reads it from misc to pass validateCode; the real service instead
		// texts the code to the given phone.
		st.misc.put("sms-sent:" + r.param("device"), code);
		return answer(200, "code sent", null);
	}

	static JSONObject validateCode(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String sent = (String) st.misc.get("sms-sent:" + r.param("device"));
		if (sent == null || !sent.equals(r.param("sms_code"))) {
			return answer(400, "wrong SMS code", null);
		}
		st.misc.remove("sms-sent:" + r.param("device"));
		st.misc.put("sms-ok:" + sent, r.param("phone"));
		return answer(200, "", null);
	}

	/** A page address by type; SAFE_BIND_PHONE answers 201 when the account has a phone already. */
	static JSONObject getUrl(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = bySession(st, r);
		if (acc == null) {
			return answer(606, "login expired", null);
		}
		if ("SAFE_BIND_PHONE".equals(r.param("type")) && !acc.optString("phone").isEmpty()) {
			return answer(201, "phone bound", null);
		}
		String url = "https://m.platform-api.example/openapi/page.html?type=" + r.param("type")
				+ "&state=" + URLEncoder.encode(r.param("state"), StandardCharsets.UTF_8);
		return answer(200, "", new JSONObject().put("url", url).put("url_backup", url + "&backup=1"));
	}

	static JSONObject bySession(PlatformServer.State st, PlatformServer.Request r) {
		String uid = st.sessions.get(r.param("state"));
		return uid == null ? null : st.accounts.get(uid);
	}

	static JSONObject userJson(JSONObject acc, String token) throws Exception {
		return new JSONObject().put("uid", acc.optString("uid")).put("username", acc.optString("username"))
				.put("nick", acc.optString("nick")).put("state", token).put("access_token", token)
				.put("activated", acc.optBoolean("activated", true) ? 1 : 0)
				.put("idcard_checked_real", acc.optString("id_card").isEmpty() ? 0 : 1)
				.put("user_type", acc.optInt("user_type")).put("account_type", acc.optInt("account_type")).put("vip_level", acc.optInt("vip_level"))
				.put("hello", "Welcome, " + acc.optString("nick", acc.optString("username")));
	}

	/** The user's fields at the top (OAuth answers) and as "result" (response handlers). */
	static JSONObject user(int code, String message, JSONObject acc, String token) throws Exception {
		JSONObject u = userJson(acc, token);
		return new JSONObject(u.toString()).put("code", code).put("message", message).put("result", u);
	}

	static JSONObject answer(int code, String message, Object result) throws Exception {
		return NetworkEndpoints.answer(code, message, result);
	}
}
