/*
 * Caches the quick-login client config after a successful fetch, so load can answer without a
 * request; a failed refresh leaves any earlier cache in place.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest;

/** Fetches the one-key client config (refresh) or hands on the one fetched before (load). */
class DialogSpec {
	private static final String CONFIG_URL = "https://m.sdk.example/openapiv2/quicklogin-config.html";
	private ClientConfig config;

	void refresh(final ResultCallback<ClientConfig> callback) {
		HttpRequest.create().url(CONFIG_URL).param("app_id", QuickLoginManager.getInstance().getAppId())
				.execute(ClientConfig.class, new ResultCallback<ClientConfig>() {
					@Override
					public void onResult(OperationResult<ClientConfig> result) {
						if (result.isSuccess()) {
							// Only a success replaces the cache, but the callback hears failures
							// too.
							config = result.getData();
						}
						callback.onResult(result);
					}
				});
	}

	void load(ResultCallback<ClientConfig> callback) {
		if (config == null) {
			refresh(callback);
		} else {
			// A cache hit answers synchronously on the caller's thread, with code 0 and an empty
			// message.
			callback.onResult(new OperationResult<>(0, true, "", config));
		}
	}
}
