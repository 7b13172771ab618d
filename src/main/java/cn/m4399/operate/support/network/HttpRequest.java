/*
 * Holds one call's URL, parameters and headers. It runs the call either on the calling thread
 * through execute or on the shared pool through the send variants, which post the outcome to the
 * main thread. perform makes one attempt with HttpURLConnection: any 2xx becomes code 0, while
 * other statuses and I/O exceptions become network codes. execute repeats perform while no answer
 * came back. toResult turns the body into an OperationResult holding a model built by reflection,
 * and deliver hands it to the callback.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * One call to a server: get() sends the params in the query, the other factories post them as a
 * form. The callback variants run on a background thread and answer on the main thread; a model
 * class is filled through JsonResponseHandler, without one the callback gets the HttpResponse.
 */
public class HttpRequest {
	/**
	 * Fixed by the factory: true sends the form as the body, false appends it to the URL.
	 */
	private final boolean post;
	private String url;
	/**
	 * Insertion order is kept, so the encoded pairs come out in the order they were added. A
	 * repeated name replaces the value but keeps its first position.
	 */
	private final Map<String, String> params = new LinkedHashMap<>();
	private final Map<String, String> headers = new LinkedHashMap<>();

	HttpRequest(boolean post) {
		this.post = post;
	}

	/**
	 * Every factory except get makes a POST.
	 */
	public static HttpRequest create() {
		return new HttpRequest(true);
	}

	public static HttpRequest newRequest() {
		return create();
	}

	public static HttpRequest getInstance() {
		return create();
	}

	public static HttpRequest post() {
		return create();
	}

	public static HttpRequest get() {
		return new HttpRequest(false);
	}

	public HttpRequest url(String url) {
		this.url = url;
		return this;
	}

	public HttpRequest fromUrl(String url) {
		return url(url);
	}

	public String getUrl() {
		return url;
	}

	public HttpRequest param(String name, String value) {
		// A null value is stored as an empty string, so encode always has something to encode and
		// sends "name=".
		params.put(name, value == null ? "" : value);
		return this;
	}

	public HttpRequest addParam(String name, String value) {
		return param(name, value);
	}

	public HttpRequest params(Map<String, ?> map) {
		for (Map.Entry<String, ?> e : map.entrySet()) {
			// Values go through String.valueOf, so the number 5 is sent as "5".
			param(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		return this;
	}

	public HttpRequest header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/**
	 * execute and toResult both run on the pool thread, so a model's validate and parse also run
	 * off the main thread. Only the callback runs on the main thread.
	 */
	public <T extends JsonResponseHandler> void send(final Class<T> type, final ResultCallback<T> callback) {
		NetworkInitializer.executor().execute(new Runnable() {
			@Override
			public void run() {
				deliver(callback, toResult(execute(), type));
			}
		});
	}

	public <T extends JsonResponseHandler> void execute(Class<T> type, ResultCallback<T> callback) {
		send(type, callback);
	}

	public <T extends JsonResponseHandler> void request(Class<T> type, ResultCallback<T> callback) {
		send(type, callback);
	}

	public <T extends JsonResponseHandler> void executeAs(Class<T> type, ResultCallback<T> callback) {
		send(type, callback);
	}

	/**
	 * The callback gets the HttpResponse (also a RawResponse): code 0 and the response for a 2xx
	 * answer, else a network code, with the response when the server answered at all.
	 */
	public void send(final ResultCallback<? super HttpResponse> callback) {
		NetworkInitializer.executor().execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse r = execute();
				// Success is code 0, which perform gives only for a 2xx status. The response is
				// attached whenever status is non-zero, so a 404 body reaches the callback too,
				// while a connection failure passes null.
				deliver(callback, new OperationResult<>(r.code, r.code == 0, r.message, r.status == 0 ? null : r));
			}
		});
	}

	public void execute(ResultCallback<? super HttpResponse> callback) {
		send(callback);
	}

	public void post(ResultCallback<? super HttpResponse> callback) {
		send(callback);
	}

	/**
	 * Runs the call on this thread, retrying a failed connection as often as the options say.
	 */
	public HttpResponse execute() {
		HttpResponse response = null;
		// A status of 0 means no answer arrived. The loop makes at most retryCount + 1 attempts
		// and stops at the first real answer, even a 500. With retryCount 1 there are at most two
		// attempts.
		for (int i = 0; i <= NetworkInitializer.retryCount && (response == null || response.status == 0); i++) {
			response = perform();
		}
		return response;
	}

	HttpResponse perform() {
		HttpURLConnection conn = null;
		try {
			String form = encode();
			// For a GET with parameters, the form is joined with & when the URL already has a
			// query, else with ?. So "a?x=1" with the form "b=2" becomes "a?x=1&b=2". A POST, or
			// an empty form, keeps the URL unchanged.
			String target = post || form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form;
			conn = (HttpURLConnection) new URL(target).openConnection();
			// The custom factory and verifier exist only after init ran with ignoreSslError, so
			// otherwise the platform defaults apply.
			if (conn instanceof HttpsURLConnection && NetworkInitializer.sslFactory != null) {
				((HttpsURLConnection) conn).setSSLSocketFactory(NetworkInitializer.sslFactory);
				((HttpsURLConnection) conn).setHostnameVerifier(NetworkInitializer.hostnameVerifier);
			}
			conn.setConnectTimeout(NetworkInitializer.connectTimeout);
			conn.setReadTimeout(NetworkInitializer.readTimeout);
			if (NetworkInitializer.userAgent != null) conn.setRequestProperty("User-Agent", NetworkInitializer.userAgent);
			// Caller headers are set after User-Agent, so a caller's own User-Agent replaces the
			// configured one. For a POST, the Content-Type set below replaces any Content-Type the
			// caller gave.
			for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The form is written as UTF-8 bytes. Closing the stream before getResponseCode
				// completes the body before the answer is read.
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			// HttpURLConnection throws on getInputStream for statuses of 400 and above, so those
			// read the error stream, which can be null when there is no body.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream is = in) {
					byte[] buf = new byte[8192];
					for (int n; (n = is.read(buf)) > 0; ) body.write(buf, 0, n);
				}
			}
			// The map ignores case, so "content-type" finds "Content-Type". The null key holds the
			// status line and is skipped, and repeated fields are joined with ", ".
			Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> f : conn.getHeaderFields().entrySet()) {
				if (f.getKey() != null) fields.put(f.getKey(), String.join(", ", f.getValue()));
			}
			// Any status outside 200 to 299 gets code 186 but keeps its non-zero status and body,
			// so execute does not retry it.
			boolean ok = status >= 200 && status < 300;
			return new HttpResponse(ok ? OperationResult.CODE_SUCCESS : OperationResult.CODE_NETWORK_186, status,
					ok ? "success" : message("m4399_network_error_normal"), body.toByteArray(), fields);
		} catch (UnknownHostException | ConnectException e) {
			// The specific exception types are caught before IOException so each keeps its own
			// code. Each failure has status 0, which makes execute try again.
			return failure(OperationResult.CODE_NETWORK_184, "m4399_network_error_no_connection");
		} catch (SocketTimeoutException e) {
			return failure(OperationResult.CODE_NETWORK_182, "m4399_network_error_timeout");
		} catch (SSLException e) {
			return failure(OperationResult.CODE_NETWORK_183, "m4399_network_error_normal");
		} catch (IOException e) {
			return failure(OperationResult.CODE_NETWORK_181, "m4399_network_error_normal");
		} finally {
			// Runs on every path, including the returns from the catch blocks.
			if (conn != null) conn.disconnect();
		}
	}

	private static HttpResponse failure(int code, String message) {
		// Status 0 and a null body mark "no answer"; send and toResult test status, not code, to
		// spot it.
		return new HttpResponse(code, 0, message(message), null, new TreeMap<String, String>());
	}

	private static String message(String name) {
		return ResUtils.getStringById(ResUtils.getStringId(name));
	}

	private String encode() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			// Name and value are both URL-encoded as UTF-8, so a space becomes "+" and "&" becomes
			// "%26" inside a value.
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * The model's validate decides success, and only a model it passes comes back; the code is the
	 * body's "code" (the HTTP status when it has none) and the message its "message" or "msg". A
	 * body that is no JSON object gives 185.
	 */
	static <T extends JsonResponseHandler> OperationResult<T> toResult(HttpResponse r, Class<T> type) {
		// With no answer, the network code and message pass through unchanged and no model is
		// built.
		if (r.status == 0) return new OperationResult<>(r.code, false, r.message);
		JSONObject json = r.getJson();
		if (json == null) {
			// A 2xx answer whose body is not a JSON object gets 185. A non-2xx answer keeps
			// perform's code, so an HTML 500 page gives 186.
			int code = r.code == 0 ? OperationResult.CODE_NETWORK_185 : r.code;
			return new OperationResult<>(code, false, message("m4399_network_error_normal"));
		}
		T model;
		try {
			// The model needs a constructor without arguments; a private one works through
			// setAccessible. If it is missing, the exception ends the pool task and the callback
			// is never called.
			java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			model = c.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(type + " needs a constructor without arguments", e);
		}
		// validate receives the HTTP status, not the body's code.
		boolean valid = model.validate(r.status, json);
		if (valid) {
			JSONObject result = json.optJSONObject("result");
			model.parse(result != null ? result : json);
		}
		// With status 200 and the body {"code":100,"msg":"x"}, the result has code 100 and message
		// "x". optString gives "" when neither field exists.
		return new OperationResult<>(json.optInt("code", r.status), valid,
				json.optString("message", json.optString("msg")), valid ? model : null);
	}

	@SuppressWarnings("unchecked")
	static void deliver(final ResultCallback callback, final OperationResult result) {
		// The result is posted to the main looper, so the callback can touch views.
		NetworkInitializer.main().post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
