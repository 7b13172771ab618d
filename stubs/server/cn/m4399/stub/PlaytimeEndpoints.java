/*
 * Stand-in for the platform server's playtime collector (playtime/collect.html), its abnormal-account check
 * (oauth-abnormalCheck.html) and a file to download (stub/download/game.apk). Reports are kept per action in
 * PlatformServer.State.misc; the abnormal check answers 105 for an account a test has marked, from the state.
 */
package cn.m4399.stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaytimeEndpoints {
	/** misc keys: reports received, as "action device" lines; an abnormal-account notice suffixed by uid */
	public static final String REPORTS = "playtime.reports", ABNORMAL = "playtime.abnormal.";

	static void register(final PlatformServer s) {
		s.route("/playtime/collect.html", r -> collect(s.state, r));
		s.route("/openapiv2/oauth-abnormalCheck.html", r -> abnormalCheck(s.state, r));
		s.route("/stub/download/game.apk", PlaytimeEndpoints::download);
	}

	@SuppressWarnings("unchecked")
	public static List<String> reports(PlatformServer.State st) {
		return (List<String>) st.misc.computeIfAbsent(REPORTS, k -> new CopyOnWriteArrayList<String>());
	}

	static Object collect(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		if (r.param("action").isEmpty() || r.param("device").isEmpty()) {
			return NetworkEndpoints.answer(400, "action and device needed", null);
		}
		List<String> all = reports(st);
		all.add(r.param("action") + " " + r.param("device"));
		long count = all.stream().filter(l -> l.startsWith(r.param("action") + " ")).count();
		return NetworkEndpoints.answer(200, "", new JSONObject().put("action", r.param("action")).put("count", count));
	}

	static Object abnormalCheck(PlatformServer.State st, PlatformServer.Request r) throws Exception {
		String uid = AntiEndpoints.uidOf(st, r.param("state"));
		if (uid.isEmpty()) return NetworkEndpoints.answer(401, "not logged in", null);
		Object notice = st.misc.get(ABNORMAL + uid);
		if (notice == null) return NetworkEndpoints.answer(200, "", new JSONObject().put("uid", uid));
		return NetworkEndpoints.answer(105, "abnormal", new JSONObject().put("content", notice.toString())
				.put("btn_ok", "OK").put("time", 5));
	}

	/** The bytes of a file named after the request's path and query, so each download can be told apart */
	static Object download(PlatformServer.Request r) {
		return ("stand-in package " + r.path + "?" + r.param("v")).getBytes(StandardCharsets.UTF_8);
	}
}
