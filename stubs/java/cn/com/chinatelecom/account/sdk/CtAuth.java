/*
 * Stand-in for the China Telecom login SDK (outside code, a sign-in service). Not the carrier's service: its
 * auth page is an activity of its own (AuthActivity), built from the page config's layout and the view config's
 * clicks; the login button answers a fresh access code and auth code in the SDK's result form, and Back answers
 * the user-cancelled code 80200.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.UUID;

public class CtAuth {
	private static final CtAuth INSTANCE = new CtAuth();
	private String appId;
	AuthPageConfig pageConfig;
	AuthViewConfig viewConfig;
	private ResultListener listener;
	Activity page;

	public static CtAuth getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId, String secret, boolean debug) {
		this.appId = appId;
	}

	public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig, ResultListener listener) {
		this.pageConfig = pageConfig;
		this.viewConfig = viewConfig;
		this.listener = listener;
		activity.startActivity(new Intent(activity, AuthActivity.class));
	}

	void login() {
		listener.onResult(result(0, "success", UUID.randomUUID().toString()));
	}

	void cancel() {
		listener.onResult(result(80200, "user cancelled", null));
	}

	private String result(int code, String msg, String accessCode) {
		try {
			JSONObject json = new JSONObject().put("result", code).put("msg", msg).put("reqId", UUID.randomUUID().toString());
			if (accessCode != null) {
				json.put("data", new JSONObject().put("accessCode", accessCode).put("authCode", Integer.toHexString(accessCode.hashCode()))
						.put("expiredTime", String.valueOf(System.currentTimeMillis() / 1000 + 600)).put("operatorType", "CT").put("appId", appId));
			}
			return json.toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	public void finishAuthActivity() {
		if (page != null) {
			page.finish();
		}
		page = null;
	}
}
