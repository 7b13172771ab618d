/*
 * Stand-in for the platform's user-centre service (usercentre area): the personal settings rows, the VIP profile
 * (fields arrive encrypted as the SDK's PhoneCipher does it), the feedback and complaint page addresses, the
 * red-dot message and the new-coupon pop-up. Answers come from PlatformServer.State and the request: an account
 * (state.accounts) holds phone, id_card, vip_level and the profile fields personal_*; state.coupons holds the
 * coupons a test issued to a uid ({id, quota, name, expire_time, type, popped}); state.misc "complaint:" + uid
 * holds the id of the newest message for that user.
 */
package cn.m4399.stub;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class UserCentreEndpoints {
	private static final String PAGES = "https://m.platform-api.example/openapi/";
	private static final String[][] VIP_FIELDS = {{"personal_realname", "zExv8"}, {"personal_birthday", "XASQN"},
			{"personal_qq", "WStHX"}, {"personal_phone", "TiXOU"}};

	static void register(final PlatformServer s) {
		s.route("/openapiv2/oauth-userSetting.html", r -> settings(s.state, r));
		s.route("/openapiv2/vipUser-info.html", r -> vipInfo(s.state, r));
		s.route("/openapiv2/vipUser-setInfo.html", r -> vipSetInfo(s.state, r));
		s.route("/openapiv2/game-geturl.html", r -> gameUrl(s.state, r));
		s.route("/openapiv2/complaint-newinformation.html", r -> {
			JSONObject acc = AccountEndpoints.bySession(s.state, r);
			Object id = acc == null ? null : s.state.misc.get("complaint:" + acc.optString("uid"));
			return acc == null ? answer(606, "login expired", null)
					: id == null ? answer(404, "no message", null) : answer(200, "", new JSONObject().put("id", id));
		});
		s.route("/openapiv2/gbcoupon-getNew.html", r -> newCoupon(s.state, r));
	}

	/** The rows follow the account: a bound phone is shown masked and can't be bound again; so is a bound ID card. */
	static JSONObject settings(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = AccountEndpoints.bySession(st, r);
		if (acc == null) return answer(606, "login expired", null);
		String phone = acc.optString("phone");
		JSONObject phoneRow = new JSONObject().put("label", "Phone").put("action", phone.isEmpty() ? "url" : "disable")
				.put("status_label", phone.isEmpty() ? "not bound" : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
		String idCard = acc.optString("id_card");
		JSONObject idRow = new JSONObject().put("label", "ID card").put("action", idCard.isEmpty() ? "url" : "toast")
				.put("status_label", idCard.isEmpty() ? "not verified" : "verified").put("toast", "already verified")
				.put("url", PAGES + "realname.html?state=" + URLEncoder.encode(r.param("state"), StandardCharsets.UTF_8))
				.put("url_title", "Real name");
		JSONObject protocol = new JSONObject().put("label", "Protocol").put("action", "url")
				.put("url", PAGES + "protocol.html").put("url_title", "Protocol");
		return answer(200, "", new JSONObject().put("phone", phoneRow).put("idcard", idRow).put("protocol", protocol));
	}

	static JSONObject vipInfo(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = AccountEndpoints.bySession(st, r);
		if (acc == null) return answer(607, "login expired", null);
		if (acc.optInt("vip_level") == 0) return answer(403, "not a VIP", null);
		JSONObject info = new JSONObject();
		for (String[] f : VIP_FIELDS) info.put(f[0], acc.optString(f[0]));
		return answer(200, "", info);
	}

	/** Decrypts the four fields and keeps them; an 11-digit phone and a QQ number are required, as the app checks. */
	static JSONObject vipSetInfo(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = AccountEndpoints.bySession(st, r);
		if (acc == null) return answer(607, "login expired", null);
		JSONObject info = new JSONObject();
		for (String[] f : VIP_FIELDS) info.put(f[0], decrypt(f[1], r.param(f[0])));
		if (!info.getString("personal_phone").matches("1\\d{10}") || !info.getString("personal_qq").matches("\\d{5,}")) {
			return answer(400, "invalid profile", null);
		}
		for (String[] f : VIP_FIELDS) acc.put(f[0], info.getString(f[0]));
		return answer(200, "saved", null);
	}

	/** The feedback ("complaintAdd") and complaint pages, for a logged-in user. */
	static JSONObject gameUrl(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		if (AccountEndpoints.bySession(st, r) == null) return answer(606, "login expired", null);
		String type = r.param("type");
		if (!type.equals("complaintAdd") && !type.equals("complaint")) return answer(404, "no page " + type, null);
		return new JSONObject().put("code", 200).put("title", type.equals("complaint") ? "Report" : "Feedback")
				.put("url", PAGES + type + ".html?state=" + URLEncoder.encode(r.param("state"), StandardCharsets.UTF_8));
	}

	/** The oldest coupon issued to the user and not popped yet; each pops once. */
	static JSONObject newCoupon(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		JSONObject acc = AccountEndpoints.bySession(st, r);
		if (acc == null) return answer(606, "login expired", null);
		List<JSONObject> coupons = st.coupons.get(acc.optString("uid"));
		if (coupons != null) {
			for (JSONObject c : coupons) {
				if (c.optBoolean("popped")) continue;
				c.put("popped", true);
				JSONObject config = new JSONObject().put("title", "New coupon")
						.put("btn_ok", new JSONObject().put("name", "Use").put("func", "jump-to-post-coupon"))
						.put("btn_cancel", new JSONObject().put("name", "Got it").put("func", "close_get"))
						.put("btn_x", new JSONObject());
				return answer(200, "", new JSONObject(c.toString()).put("config", config).put("type", c.optInt("type", 3)));
			}
		}
		return answer(204, "no new coupon", null);
	}

	private static String decrypt(String key, String text) throws Exception {
		if (text.isEmpty()) return "";
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
		return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static JSONObject answer(int code, String message, Object result) throws Exception {
		return NetworkEndpoints.answer(code, message, result);
	}
}
