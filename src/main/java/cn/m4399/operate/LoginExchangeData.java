package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonResponseHandler;

/** The token exchange's answer: the account's session and uid, or the server's own error fields. */
public class LoginExchangeData implements JsonResponseHandler {
	long errorCode;
	String errorMessage;
	String session;
	String uid;

	@Override
	public boolean validate(int httpCode, JSONObject json) {
		return httpCode == 200 && json.has("code");
	}

	@Override
	public void parse(JSONObject json) {
		errorCode = json.optLong("error_code", json.optLong("code"));
		errorMessage = json.optString("error_msg", json.optString("message"));
		session = json.optString("refresh_token");
		uid = json.optString("uid");
	}
}
