/*
 * Stand-in for the platform server's anti-addiction service: the online heartbeat (online/heartbeat), the
 * real-name popups of label-index.html (keys sdk_smrz_window_v2, sdk_smrz_window_ok) and the real-name check
 * (oauth-realname.html). Answers are computed from PlatformServer.State (sessions, accounts, realName, misc)
 * and the request: which popups an account gets follows from its real-name state and its played time.
 */
package cn.m4399.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AntiEndpoints {
	/** realName states: none, minor, adult, waiting for a manual check */
	public static final int NONE = 0, MINOR = 1, ADULT = 2, REVIEW = 3;
	/**
	 * misc keys, suffixed by uid: a minor's daily limit in seconds (a test may set it), the seconds played in
	 * earlier watches and reports, the duration of the current watch (heartbeats send the watch's total).
	 */
	public static final String LIMIT = "anti.limit.", PLAYED = "anti.played.", SESSION = "anti.session.", TOKEN = "anti.token.",
			COUNTING = "anti.countdown.";
	static final int DEFAULT_LIMIT = 3600, COUNTDOWN_WINDOW = 60;

	static void register(final PlatformServer s) {
		s.route("/online/heartbeat", r -> heartbeat(s.state, r));
		s.route("/openapiv2/oauth-realname.html", r -> realName(s.state, r));
		final PlatformServer.Endpoint other = s.route("/openapiv2/label-index.html");
		s.route("/openapiv2/label-index.html", r -> {
			Object mine = labelIndex(s.state, r);
			return mine != null || other == null ? mine : other.handle(r);
		});
	}

	/** The uid whose session is the token (access token or oauth state), or "" */
	static String uidOf(PlatformServer.State st, String token) {
		String uid = st.sessions.get(token);
		if (uid != null) return uid;
		for (java.util.Map.Entry<String, JSONObject> e : st.accounts.entrySet()) {
			JSONObject a = e.getValue();
			if (token.equals(a.optString("state")) || token.equals(a.optString("access_token"))) return e.getKey();
		}
		return "";
	}

	/** The state kept for the uid, else the one its account's ID number (id_card) gives */
	static int realNameOf(PlatformServer.State st, String uid) {
		Integer v = st.realName.get(uid);
		JSONObject acc = st.accounts.get(uid);
		String id = acc == null ? "" : acc.optString("id_card").toUpperCase();
		return v != null ? v : id.isEmpty() || idError(id) != null ? NONE : ageState(id);
	}

	static int ageState(String id) {
		LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
		return Period.between(birth, LocalDate.now()).getYears() >= 18 ? ADULT : MINOR;
	}

	static int misc(PlatformServer.State st, String key, int def) {
		Object v = st.misc.get(key);
		return v instanceof Number ? ((Number) v).intValue() : def;
	}

	// ------------------------------------------------------------------ heartbeat

	static Object heartbeat(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String uid = r.param("uid");
		if (uid.isEmpty() || !uid.equals(uidOf(st, r.param("access_token")))) {
			return signed(st, r, 401, "not logged in", new JSONObject());
		}
		String token = (String) st.misc.get(TOKEN + uid);
		if (!r.param("token").isEmpty() && !r.param("token").equals(token)) {
			return signed(st, r, 402, "token expired", new JSONObject());
		}
		if (token == null) {
			token = Long.toHexString(Double.doubleToLongBits(Math.random()));
			st.misc.put(TOKEN + uid, token);
		}
		int duration = Math.max(0, parseInt(r.param("duration")));
		if (r.param("rich_text_tip").isEmpty()) { // a report of time counted while no heartbeat got through
			st.misc.put(PLAYED + uid, misc(st, PLAYED + uid, 0) + duration);
			return signed(st, r, 200, "reported", new JSONObject().put("token", token));
		}
		int session = misc(st, SESSION + uid, 0);
		if (duration < session) st.misc.put(PLAYED + uid, misc(st, PLAYED + uid, 0) + session); // a new watch began
		st.misc.put(SESSION + uid, duration);
		JSONObject result = new JSONObject().put("token", token);
		JSONObject game = config(st, r.param("gid"));
		if (game.optInt("anti_off") == 1) {
			return signed(st, r, 100, "anti-addiction is off for this game", result);
		}
		switch (realNameOf(st, uid)) {
			case ADULT:
				return signed(st, r, 200, "ok", result);
			case NONE:
				result.put("popup", realNamePopup(3, "your account has no real name yet"));
				result.put("params", new JSONObject().put("tip", visitorTip()));
				return signed(st, r, 201, "real name required", result);
			case REVIEW:
				result.put("loading", new JSONObject().put("content", "checking your real-name review")
						.put("last", 2).put("next_key", "review"));
				result.put("params", new JSONObject().put("review", realNamePopup(4, "your real name is being reviewed")));
				return signed(st, r, 201, "review pending", result);
			default:
				return minor(st, r, uid, result);
		}
	}

	static Object minor(PlatformServer.State st, PlatformServer.Request r, String uid, JSONObject result) throws Exception {
		int remain = misc(st, LIMIT + uid, DEFAULT_LIMIT) - misc(st, PLAYED + uid, 0) - misc(st, SESSION + uid, 0);
		boolean counting = st.misc.containsKey(COUNTING + uid);
		if (remain <= 0) {
			st.misc.remove(COUNTING + uid);
			result.put("dialog", dialog("today's play time is used up", "switch_account").put("force_show", 1));
			return signed(st, r, 202, "limit reached", result);
		}
		if (remain <= COUNTDOWN_WINDOW) {
			st.misc.put(COUNTING + uid, remain);
			JSONObject bubbles = new JSONObject();
			JSONArray steps = new JSONArray();
			for (int step = remain - remain % 10; step > 0; step -= 10) {
				steps.put(step);
				bubbles.put(String.valueOf(step), bubble(step + " seconds left today"));
			}
			result.put("countdown", remain)
					.put("next_dialog", dialog("today's play time is used up", "exit_popup"))
					.put("action", new JSONObject().put("steps", steps).put("bubbles", bubbles));
			return signed(st, r, 202, "countdown", result);
		}
		result.put("bubble", bubble(remain / 60 + " minutes left today"));
		if (counting) { // the limit was raised while counting down
			st.misc.remove(COUNTING + uid);
			return signed(st, r, 203, "limit raised", result);
		}
		return signed(st, r, 201, "minor", result);
	}

	static JSONObject action(String type, String label, String nextKey) throws Exception {
		return new JSONObject().put("type", type).put("label", label).put("next_key", nextKey);
	}

	static JSONObject dialog(String text, String negative) throws Exception {
		return new JSONObject().put("type", 1).put("title", "Play time").put("text", text)
				.put("tip", new JSONObject().put("text", "Rules for minors").put("title", "Rules")
						.put("url", "https://m.4399api.com/openapiv2/anti-rules.html"))
				.put("positive", action("exit_game", "Exit game", ""))
				.put("negative", action(negative, negative.replace('_', ' '), ""));
	}

	static JSONObject bubble(String content) throws Exception {
		return new JSONObject().put("type", 2).put("content", content).put("duration", 5).put("tag", "anti")
				.put("link", new JSONObject()).put("action", new JSONObject());
	}

	static JSONObject visitorTip() throws Exception {
		return new JSONObject().put("type", 5).put("title", "Accounts without a real name are limited")
				.put("destroy", "").put("tip", "")
				.put("positive", action("wssfxx", "Verify now", ""))
				.put("negative", action("pop_back", "Back", ""));
	}

	/** type 3: real-name input popup; type 4: manual check popup */
	static JSONObject realNamePopup(int type, String warn) throws Exception {
		return new JSONObject().put("type", type).put("title", "Real-name verification").put("warn_tip", warn)
				.put("warn_icon", 1).put("name_label", "Name").put("serial_label", "ID number")
				.put("name_hint", "your name").put("serial_hint", "18 characters").put("serial_length", 18)
				.put("tip", "").put("close", new JSONObject().put("url", "close"))
				.put("account", new JSONObject().put("visible", 1).put("text", "Switch account"))
				.put("finish_account", new JSONObject().put("visible", 1).put("text", "Switch account"))
				.put("commit", new JSONObject().put("text", "Submit"))
				.put("review", new JSONObject().put("text", type == 4 ? "Review details" : ""))
				.put("primary", action("new_popups", "", "tip"))
				.put("secondary", action("switch_account", "", ""));
	}

	// ------------------------------------------------------------------ label-index and real name

	/** null for keys of other areas */
	static Object labelIndex(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String key = r.param("key");
		if (!key.equals("sdk_smrz_window_v2") && !key.equals("sdk_smrz_window_ok")) return null;
		String uid = uidOf(st, r.param("state"));
		if (uid.isEmpty()) return answer(401, "not logged in", null);
		if (key.equals("sdk_smrz_window_ok")) {
			if (realNameOf(st, uid) != MINOR) return answer(404, "not a minor", null);
			return answer(200, "", new JSONObject().put("title", "Under-age account")
					.put("under_age_tip", "Minors may play " + misc(st, LIMIT + uid, DEFAULT_LIMIT) / 60 + " minutes a day")
					.put("btn_ok", new JSONObject().put("text", "OK"))
					.put("btn_cancel", new JSONObject().put("text", "Cancel")));
		}
		int state = realNameOf(st, uid);
		return answer(200, "", realNamePopup(state == REVIEW ? 4 : 3, state == NONE ? "your account has no real name yet" : ""));
	}

	static Object realName(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String uid = uidOf(st, r.param("state"));
		if (uid.isEmpty()) return answer(401, "not logged in", null);
		String name = decrypt("zExv8", r.param("real_name"));
		String id = decrypt("UPaGq", r.param("id_serial")).toUpperCase();
		String error = name.trim().isEmpty() ? "name missing" : idError(id);
		for (JSONObject other : st.accounts.values()) {
			if (error == null && id.equalsIgnoreCase(other.optString("id_card")) && !uid.equals(other.optString("uid"))) {
				error = "ID number belongs to another account";
			}
		}
		if (error != null) return answer(98, error, null);
		int state = ageState(id);
		st.realName.put(uid, state);
		JSONObject account = st.accounts.get(uid);
		if (account != null) account.put("idcard_state", state).put("id_card", id).put("real_name", name);
		return answer(200, "", new JSONObject().put("id_info", new JSONObject().put("idcard_state", state)
				.put("id_checked_real", true).put("idcard_editable", false).put("validateState", state)));
	}

	/** null when the 18-character ID number is well formed, its birth date real and its check character right */
	static String idError(String id) {
		if (!id.matches("\\d{17}[\\dX]")) return "ID number must be 17 digits and a digit or X";
		try {
			LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
			if (birth.isAfter(LocalDate.now()) || birth.getYear() < 1900) return "ID number has an impossible birth date";
		} catch (Exception e) {
			return "ID number has an impossible birth date";
		}
		int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
		int sum = 0;
		for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
		return "10X98765432".charAt(sum % 11) == id.charAt(17) ? null : "ID number check character is wrong";
	}

	// ------------------------------------------------------------------ answers

	static JSONObject config(PlatformServer.State st, String gid) throws Exception {
		JSONObject merged = new JSONObject();
		for (String key : new String[]{"", gid}) {
			JSONObject over = st.gameConfigs.get(key);
			JSONObject common = over == null ? null : over.optJSONObject("common_config");
			if (common == null) continue;
			for (Iterator<String> it = common.keys(); it.hasNext(); ) {
				String k = it.next();
				merged.put(k, common.opt(k));
			}
		}
		return merged;
	}

	/** Signs with the game's configured secret the way the SDK checks it: hash(answer without sign + "{secret}"). */
	static JSONObject signed(PlatformServer.State st, PlatformServer.Request r, int code, String message, JSONObject result) throws Exception {
		JSONObject o = answer(code, message, result);
		JSONObject ad = config(st, r.param("gid")).optJSONObject("sdk_config_ad");
		String secret = ad == null ? "" : ad.optString("secret");
		if (!secret.isEmpty()) o.put("sign", md5(o.toString() + "{" + secret + "}"));
		return o;
	}

	/** Personal fields arrive as Base64 of AES/ECB/PKCS5Padding under the MD5 of the field's key; "" when unreadable. */
	static String decrypt(String key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static JSONObject answer(int code, String message, Object result) throws Exception {
		JSONObject o = new JSONObject().put("code", code).put("message", message);
		if (result != null) o.put("result", result);
		return o;
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
