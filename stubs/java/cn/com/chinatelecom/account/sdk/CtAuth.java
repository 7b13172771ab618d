/*
 * Stand-in for the China Telecom login SDK (outside code, a sign-in service). Not the carrier's service: its
 * auth page is a dialog with the host's layout, its views built with the host's activity; the login button
 * answers a fresh access code and auth code in the SDK's result form, and cancelling answers the user-cancelled
 * code 80200.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONObject;

import java.util.UUID;

public class CtAuth {
	private static final CtAuth INSTANCE = new CtAuth();
	private String appId;
	private Dialog page;

	public static CtAuth getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId, String secret, boolean debug) {
		this.appId = appId;
	}

	public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig, final ResultListener listener) {
		page = new Dialog(activity);
		page.setContentView(LayoutInflater.from(activity).inflate(pageConfig.layoutId, null));
		for (int i = 0; i < viewConfig.clicks.size(); i++) {
			View view = page.findViewById(viewConfig.clicks.keyAt(i));
			if (view != null) {
				view.setOnClickListener(viewConfig.clicks.valueAt(i));
			}
		}
		page.findViewById(pageConfig.loginButtonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onResult(result(0, "success", UUID.randomUUID().toString()));
			}
		});
		page.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onResult(result(80200, "user cancelled", null));
			}
		});
		page.show();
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
		if (page != null && page.isShowing()) {
			page.dismiss();
		}
		page = null;
	}
}
