/*
 * Stand-in for the platform's server (sign-in, billing and game-operations service) that the SDK calls at its
 * host names. Not the real service: a small HTTPS (127.0.0.1:443, self-signed key)
 * and HTTP (127.0.0.1:80) server that keeps its own State and answers from it and from the request.
 * stubs/hosts (-Djdk.net.hosts.file) points the code's host names here; the host is ignored, routes go by path.
 */
package cn.m4399.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {
	public interface Endpoint {
		/** @return JSONObject/JSONArray/String (sent as text), byte[] (sent as an image), or null for 404 */
		Object handle(Request r) throws Exception;
	}

	/** One call: params holds the query and a form-urlencoded body merged; cookies come from the Cookie header. */
	public static class Request {
		public final String method, host, path;
		public final Map<String, String> params = new ConcurrentHashMap<>();
		public final Map<String, String> headers = new ConcurrentHashMap<>();
		public final Map<String, String> cookies = new ConcurrentHashMap<>();
		public byte[] body;
		public int status = 200;
		final Map<String, List<String>> responseHeaders = new ConcurrentHashMap<>();

		Request(String method, String host, String path) {
			this.method = method;
			this.host = host;
			this.path = path;
		}

		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public void setHeader(String name, String value) {
			responseHeaders.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}

		public void setCookie(String name, String value) {
			setHeader("Set-Cookie", name + "=" + value + "; Path=/");
		}
	}

	/** What the service keeps. */
	public static class State {
		public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();   // uid -> account
		public final Map<String, String> sessions = new ConcurrentHashMap<>();       // token -> uid
		public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();     // order id -> order (unpaid unless a test marks it)
		public final Map<String, Integer> balances = new ConcurrentHashMap<>();      // uid -> balance
		public final Map<String, List<JSONObject>> coupons = new ConcurrentHashMap<>(); // uid -> coupons
		public final Map<String, Integer> realName = new ConcurrentHashMap<>();      // uid -> real-name state
		public final Map<String, Object> misc = new ConcurrentHashMap<>();
		// game-conf.html (NetworkEndpoints): per-game config overrides, and an error code a test sets
		public final Map<String, JSONObject> gameConfigs = new ConcurrentHashMap<>(); // gamekey (or "") -> fields
		public volatile int configError;
	}

	private static PlatformServer instance;

	public volatile State state = new State();
	private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
	private HttpServer http;
	private HttpsServer https;

	private PlatformServer() {
		NetworkEndpoints.register(this);
		AccountEndpoints.register(this);
		PayEndpoints.register(this);
		PlaytimeEndpoints.register(this);
		UserCentreEndpoints.register(this);
		OnekeyEndpoints.register(this);
		AntiEndpoints.register(this); // keep last: it hands label-index keys of other areas to their endpoint
	}

	/** Starts the server once (later calls return the running one); waits while another process holds the ports. */
	public static synchronized PlatformServer start() {
		if (instance == null) {
			PlatformServer s = new PlatformServer();
			try {
				s.listen();
			} catch (Exception e) {
				s.close();
				throw new IllegalStateException("stand-in server failed to start", e);
			}
			instance = s;
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/** Forgets all state. */
	public void reset() {
		state = new State();
	}

	public void route(String path, Endpoint e) {
		routes.put(path, e);
	}

	/** The endpoint registered for the path, so that a later area can answer some requests of a shared path. */
	public Endpoint route(String path) {
		return routes.get(path);
	}

	private void close() {
		if (https != null) https.stop(0);
		if (http != null) http.stop(0);
	}

	private void listen() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		long deadline = System.currentTimeMillis() + 180_000;
		while (true) {
			try {
				https = HttpsServer.create(new InetSocketAddress(lo, 443), 16);
				http = HttpServer.create(new InetSocketAddress(lo, 80), 16);
				break;
			} catch (BindException e) { // another test run on this machine holds the ports
				close();
				https = null;
				http = null;
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(500);
			}
		}
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer s : new HttpServer[]{https, http}) {
			s.createContext("/", this::serve);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "platform-stub");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	private static SSLContext ssl;

	private static synchronized SSLContext sslContext() throws Exception {
		if (ssl == null) {
			char[] pw = "stubpass".toCharArray();
			File dir = new File(System.getProperty("java.io.tmpdir"), "platform-stub-" + ProcessHandle.current().pid());
			File ks = new File(dir, "stub.p12");
			dir.mkdirs();
			ks.delete();
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "stubpass", "-keypass", "stubpass",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost")
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, pw);
			}
			ks.delete();
			dir.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pw);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			ssl = c;
		}
		return ssl;
	}

	private Endpoint find(String path) {
		Endpoint e = routes.get(path);
		if (e == null && !path.endsWith("/")) e = routes.get(path + "/");
		return e;
	}

	private void serve(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
			Request r = new Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath());
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
				r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
			}
			String cookie = r.headers.get("cookie");
			if (cookie != null) {
				for (String c : cookie.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
				}
			}
			parseForm(ex.getRequestURI().getRawQuery(), r.params);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			r.body = body.toByteArray();
			String type = r.headers.get("content-type");
			if (r.body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
				parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			}

			Endpoint e = find(r.path);
			Object answer = e == null ? null : e.handle(r);
			byte[] out;
			String contentType;
			if (answer == null) {
				r.status = 404;
				out = ("no route " + r.path).getBytes(StandardCharsets.UTF_8);
				contentType = "text/plain; charset=utf-8";
			} else if (answer instanceof byte[]) {
				out = (byte[]) answer;
				contentType = "image/png";
			} else {
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
				contentType = answer instanceof JSONObject || answer instanceof JSONArray
						? "application/json; charset=utf-8" : "text/html; charset=utf-8";
			}
			ex.getResponseHeaders().set("Content-Type", contentType);
			ex.getResponseHeaders().putAll(r.responseHeaders);
			ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty()) into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}
}
