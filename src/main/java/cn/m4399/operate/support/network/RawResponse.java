package cn.m4399.operate.support.network;

import java.util.Map;

/**
 * The bytes and headers of an answer, e.g. a captcha image and its Set-Cookie. Header names are
 * matched ignoring case; a header sent several times holds its values joined by ", ".
 */
public class RawResponse {
	final byte[] body;
	final Map<String, String> headers;

	RawResponse(byte[] body, Map<String, String> headers) {
		this.body = body;
		this.headers = headers;
	}

	public byte[] getBody() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
