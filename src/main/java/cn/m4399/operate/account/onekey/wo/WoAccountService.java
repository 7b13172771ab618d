/*
 * Runs one-key login over the account-shield SDK's SdkLoader. It initialises the loader with the
 * app id and secret, requests a result with a five-second timeout, and stores the parsed code and
 * message as the session. The callback form of login always reinitialises. The activity form
 * initialises only when not yet initialised, and passes each result to
 * QuickLoginManager.notifyFailure. checkSession repeats the request without initialising.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.core.SdkLoader;

import org.json.JSONObject;

import cn.m4399.operate.AccountListCallback;
import cn.m4399.operate.ClientConfig;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginCallback2;
import cn.m4399.operate.QuickLoginManager;
import cn.m4399.operate.LoginPanel;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.Task;
import cn.m4399.operate.LoginHelper;

/** The Unicom one-key helper over the account-shield SDK's SdkLoader. */
public class WoAccountService implements LoginHelper {
	private static final int TIMEOUT_MS = 5000;
	private boolean initialized;
	private Task session;

	@Override
	public String getChannelName() {
		return "Unicom";
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	private void initSdk(ClientConfig config) {
		SdkLoader.getInstance().setDebug(OperateSdk.getOptions().debuggable);
		// initialized records whether the last init call succeeded.
		initialized = SdkLoader.getInstance().init(OperateSdk.getContext(), config.getAppId(), config.getSecret());
	}

	private void request(final LoginCallback2 callback) {
		SdkLoader.getInstance().request(OperateSdk.getContext(), TIMEOUT_MS, 0, new ResultListener() {
			@Override
			public void onResult(String result) {
				JSONObject json;
				try {
					// An unparsable answer becomes an empty object, so the code falls back to
					// 10002 and the message to "".
					json = new JSONObject(result);
				} catch (Exception e) {
					json = new JSONObject();
				}
				// session is replaced on every answer, so getSession gives the latest result, or
				// null before the first answer.
				session = new Task(json.optLong("resultCode", 10002), json.optString("resultMsg"));
				callback.onComplete(session.code, session.message);
			}
		});
	}

	@Override
	public void login(ClientConfig config, LoginCallback2 callback) {
		initSdk(config);
		request(callback);
	}

	@Override
	public Task getSession() {
		return session;
	}

	@Override
	public void checkSession(LoginCallback2 callback) {
		request(callback);
	}

	@Override
	public void login(Activity activity, ClientConfig config, LoginPanel panel, final LoginCallback callback, AccountListCallback accountCallback) {
		if (!initialized) {
			initSdk(config);
		}
		request(new LoginCallback2() {
			@Override
			public void onComplete(long code, String message) {
				QuickLoginManager.notifyFailure(callback, code, message);
			}
		});
	}

	@Override
	public void verify(String token) {
		QuickLoginManager.notifyFailure(QuickLoginManager.getInstance().getLoginListener(), 10021L, "");
	}
}
