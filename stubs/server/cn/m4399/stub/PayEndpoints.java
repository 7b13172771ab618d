/*
 * Stand-in for the platform server's billing side: pay-index.html (recharge check), sdk_pay_notify.php (its
 * actions amount, api (order post), exchange (pay from balance), inquiry, history, captcha, checkcap) and
 * gbcoupon-payList.html, plus the order page a web channel opens. Answers come from PlatformServer.State
 * (sessions, accounts, orders, balances, coupons, real-name state, misc) and the request. Orders stay unpaid
 * unless a test's own call (markPaid) marks one paid; only a balance the test gave pays an exchange order. A
 * coupon_id names one of the uid's coupons (state.coupons): its quota comes off the money and it is used up.
 */
package cn.m4399.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PayEndpoints {
	/** misc keys: a test sets UNUSUAL + uid to ask for a captcha before the order, AGA to check real-name. */
	public static final String UNUSUAL = "pay.unusual.", AGA = "pay.aga", CAPTCHA = "pay.captcha.";
	static final String PAGE = "https://pay.example/stub/pay-page.html";
	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final Random RANDOM = new Random();

	static void register(final PlatformServer s) {
		s.route("/openapiv2/pay-index.html", r -> payIndex(s.state, r));
		s.route("/sdk_pay_notify.php", r -> notify(s.state, r));
		s.route("/openapiv2/gbcoupon-payList.html", r -> coupons(s.state, r));
		s.route("/stub/pay-page.html", r -> "<html><body>order " + r.param("order") + "</body></html>");
	}

	/** A test's own call: the order is paid. */
	public static void markPaid(PlatformServer.State st, String orderId) throws Exception {
		st.orders.get(orderId).put("paid", true);
	}

	/** The code the captcha image shown last reads (a test reads it as the user would). */
	public static String shownCaptcha(PlatformServer.State st) {
		Object code = st.misc.get(CAPTCHA + "shown");
		return code == null ? "" : code.toString();
	}

	static JSONObject payIndex(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String uid = AntiEndpoints.uidOf(st, r.param("token"));
		if (uid.isEmpty() || !uid.equals(AntiEndpoints.uidOf(st, r.param("state")))) {
			return NetworkEndpoints.answer(401, "login expired", null);
		}
		return NetworkEndpoints.answer(200, "", new JSONObject().put("uid", uid).put("money", r.param("pay_money"))
				.put("mark", r.param("mark")).put("balance", balance(st, uid)));
	}

	static Object notify(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String ac = r.param("ac");
		if (ac.equals("captcha")) return captcha(st, r);
		if (ac.equals("inquiry")) return inquiry(st, r.param("order"));
		String uid = AntiEndpoints.uidOf(st, r.param("token"));
		if (uid.isEmpty()) return error("error", "login expired");
		switch (ac) {
			case "amount":
				return new JSONObject().put("stat", "success")
						.put("amount", new JSONObject().put("u_avallable_amount", balance(st, uid)));
			case "checkcap":
				String code = (String) st.misc.remove(CAPTCHA + r.cookies.get("captcha"));
				if (code == null || !code.equalsIgnoreCase(r.param("captcha"))) return error("error", "captcha wrong");
				st.misc.remove(UNUSUAL + uid);
				return new JSONObject().put("stat", "success");
			case "api":
			case "exchange":
				return order(st, r, uid, ac.equals("exchange"));
			case "history":
				JSONArray orders = new JSONArray();
				for (JSONObject o : st.orders.values()) {
					if (uid.equals(o.optString("uid"))) orders.put(inquiry(st, o.optString("order")));
				}
				return new JSONObject().put("stat", "success").put("orders", orders);
			default:
				return error("error", "unknown action " + ac);
		}
	}

	static JSONObject order(PlatformServer.State st, PlatformServer.Request r, String uid, boolean exchange) throws Exception {
		if (st.misc.containsKey(UNUSUAL + uid)) return error("request_unusual", "captcha needed");
		if (st.misc.containsKey(AGA)) {
			String stat = agaStat(st, uid);
			if (stat != null) {
				return error(stat, "real-name limits this recharge").put("data", new JSONObject()
						.put("tips", "Recharge limited for " + stat).put("button_num", 1)
						.put("button1_content", "OK").put("detail_url", "https://m.sdk-api.example/forums/thread-7"));
			}
		}
		int money = Integer.parseInt(r.param("pay_money"));
		String couponId = r.param("coupon_id");
		JSONObject coupon = null;
		for (JSONObject c : st.coupons.getOrDefault(uid, Collections.emptyList())) {
			if (!couponId.isEmpty() && c.optString("id").equals(couponId) && c.optInt("min") <= money) coupon = c;
		}
		if (!couponId.isEmpty() && coupon == null) return error("error", "coupon not usable");
		int pay = money - (coupon == null ? 0 : Math.min(money, coupon.optInt("quota")));
		String id = String.format("SP%d%04d", System.currentTimeMillis(), SEQ.incrementAndGet());
		JSONObject order = new JSONObject().put("order", id).put("uid", uid).put("money", money)
				.put("mark", r.param("mark")).put("pay_type", r.param("pay_type")).put("paid", false);
		if (exchange) {
			int balance = balance(st, uid);
			if (balance < pay) return error("error", "balance too low");
			st.balances.put(uid, balance - pay);
			order.put("paid", true);
		}
		if (coupon != null) st.coupons.get(uid).remove(coupon); // a coupon is used once
		st.orders.put(id, order);
		return inquiry(st, id).put("ordernum", id).put("url", PAGE + "?order=" + id);
	}

	/** Real-name state of the uid: none, or a minor's age band; null when the recharge may go on. */
	static String agaStat(PlatformServer.State st, String uid) {
		int state = AntiEndpoints.realNameOf(st, uid);
		if (state == AntiEndpoints.NONE || state == AntiEndpoints.REVIEW) return "idcard_none";
		if (state == AntiEndpoints.ADULT) return null;
		JSONObject acc = st.accounts.get(uid);
		String id = acc == null ? "" : acc.optString("id_card");
		int age = id.length() < 14 ? 17 : java.time.Period.between(java.time.LocalDate.parse(id.substring(6, 14),
				java.time.format.DateTimeFormatter.BASIC_ISO_DATE), java.time.LocalDate.now()).getYears();
		return age < 8 ? "idcard_less_8" : age < 16 ? "idcard_less_16" : "idcard_less_18";
	}

	static JSONObject inquiry(PlatformServer.State st, String id) throws Exception {
		JSONObject order = st.orders.get(id);
		if (order == null) return error("error", "no order " + id);
		boolean paid = order.optBoolean("paid");
		return new JSONObject().put("stat", "success").put("order", id).put("money", order.optInt("money"))
				.put("order_stat", paid ? "1" : "0").put("upstat", paid ? 1 : 0);
	}

	static byte[] captcha(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String code = String.valueOf(1000 + RANDOM.nextInt(9000));
		String cookie = Long.toHexString(RANDOM.nextLong());
		st.misc.put(CAPTCHA + cookie, code);
		st.misc.put(CAPTCHA + "shown", code);
		r.setCookie("captcha", cookie);
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLACK);
		g.drawString(code, 20, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static JSONObject coupons(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String uid = AntiEndpoints.uidOf(st, r.param("state"));
		if (uid.isEmpty()) return NetworkEndpoints.answer(401, "login expired", null).put("result", new JSONArray());
		int money = r.param("money").isEmpty() ? 0 : Integer.parseInt(r.param("money"));
		JSONArray list = new JSONArray();
		List<JSONObject> mine = st.coupons.get(uid);
		if (mine != null) {
			for (JSONObject c : mine) {
				if (c.optInt("min") <= money) list.put(c);
			}
		}
		return NetworkEndpoints.answer(200, "", list);
	}

	static int balance(PlatformServer.State st, String uid) {
		Integer b = st.balances.get(uid);
		return b == null ? 0 : b;
	}

	static JSONObject error(String stat, String msg) throws Exception {
		return new JSONObject().put("stat", stat).put("msg", msg);
	}
}
