package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config request: a subclass names its call and SDK version; buildBody makes the request body.
 */
public abstract class BaseRequest2 {
	protected abstract JSONObject obtainConfig() throws JSONException;

	protected abstract String getSdkVersion();

	protected final JSONObject buildBody(String service, String method) throws JSONException {
		return new JSONObject().put("service", service).put("method", method).put("sdkVersion", getSdkVersion());
	}
}
