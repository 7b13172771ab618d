/*
 * Requests the game configuration from a fixed endpoint, sending the device id and empty phone and
 * imsi fields. ConfigCallback receives the response, stores it in config on success and may call
 * requestConfig again on retry.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

public class GameConfigRequester {
	private static final String CONFIG_URL = "https://api.operate.example/openapiv2/game-conf.html";

	/**
	 * Null until a request succeeds; ConfigCallback writes it.
	 */
	ConfigResponse config;

	public void requestConfig(Activity activity, final ResultCallback<ConfigResponse> callback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("device", SdkContext.getInstance().getDevice());
		params.put("phone", "");
		params.put("imsi", "");

		HttpRequest.create().url(CONFIG_URL).params(params).request(ConfigResponse.class, new ConfigCallback(this, callback, activity, params));
	}
}
