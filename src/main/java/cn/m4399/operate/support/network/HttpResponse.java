package cn.m4399.operate.support.network;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An answer, or the failure to get one. getCode is 0 when the server answered with a 2xx status,
 * else one of the OperationResult network codes (181-188).
 */
public class HttpResponse extends RawResponse {
	final int code;
	final int status;
	final String message;
	private JSONObject json;

	HttpResponse(int code, int status, String message, byte[] body, Map<String, String> headers) {
		super(body, headers);
		this.code = code;
		this.status = status;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The body as a JSON object, or null when it is none.
	 */
	public JSONObject getJson() {
		if (json == null && body != null) {
			try {
				json = new JSONObject(new String(body, StandardCharsets.UTF_8));
			} catch (Exception e) {
				return null;
			}
		}
		return json;
	}
}
