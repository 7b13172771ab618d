package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.com.chinatelecom.account.sdk.AuthActivity;
import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.User;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.stub.PlatformServer;

/**
 * The carrier one-key login from the facade's login, with the third-login switch on at the stand-in: the Telecom
 * page with its buttons, the exchange that ClientConfig's hidden keys lead to, and the Unicom SDK's failure code.
 */
@RunWith(RobolectricTestRunner.class)
public class OnekeyLoginTest {
	private PlatformServer.State st;
	private FragmentActivity host;

	@Before
	public void setUp() throws Exception {
		PlatformServer server = PlatformServer.start();
		server.reset();
		st = server.state;
		st.misc.put("label:sdk_third_login_swith", new JSONObject().put("func_switch", 1));
		SdkContext.getInstance().clearUser();
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final boolean[] init = new boolean[1];
		OperateCenter.getInstance().init(host, new OperateCenterConfig.Builder().setGameKey("g1").setDebugEnabled(true).build(),
				new OperateCenter.OnInitGloabListener() {
					public void onInitFinished(boolean success, int code, String message) {
						init[0] = true;
					}

					public void onUserAccountLogout(boolean fromGame) {
					}

					public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
					}
				});
		AccountTest.await(() -> init[0]);
		AccountApi.lastAgreementShownTime = 0;
	}

	private void sim(String operator) {
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	/** Logs in from the facade and opens the carrier's auth page that it starts. */
	private Activity authPage(AccountTest.Got<AccountData> got) {
		OperateCenter.getInstance().login(host, got);
		return Robolectric.buildActivity(AuthActivity.class, AccountTest.awaitStarted(host)).setup().get();
	}

	@Test
	public void telecomLoginRunsToTheExchangeThatClientConfigLeavesWithoutAddress() {
		sim("46003");
		AccountTest.Got<AccountData> got = new AccountTest.Got<>();
		Activity page = authPage(got);
		page.findViewById(ResUtils.getIdId("m4399_ope_id_btn_onekey_login")).performClick();
		// ClientConfig's key and JSON keys are hidden: the config decrypts to {}, so the exchange has no address
		// and fails as a network error; LoginController reports it as a failed one-key login.
		assertFalse(got.await().isSuccess());
		assertEquals(ResUtils.getString("m4399_network_error_normal"), got.result.getMessage());
		assertTrue(page.isFinishing());
		assertFalse(SdkContext.getInstance().getAccountData().isValid());
	}

	@Test
	public void otherAndAccountButtonsOpenTheSmsAndWebLoginPages() throws Exception {
		st.accounts.put("1001", new JSONObject().put("uid", "1001").put("username", "alice").put("password", "pw1"));
		sim("46011");
		AccountTest.Got<AccountData> got = new AccountTest.Got<>();
		Activity page = authPage(got);
		page.findViewById(ResUtils.getIdId("m4399_ope_id_tv_agreement")).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlFullScreenDialog);
		page.findViewById(ResUtils.getIdId("m4399_ope_id_tv_other_login")).performClick();
		assertTrue(startedUrl().contains("phone=1"));
		page.findViewById(ResUtils.getIdId("m4399_ope_id_tv_account_login")).performClick();
		Intent web = AccountTest.awaitStarted(host);
		assertTrue(urlIn(web.getExtras()).contains("oauth-login.html") && !urlIn(web.getExtras()).contains("phone=1"));
		AccountTest.followCallback(Robolectric.buildActivity(OperateActivity.class, web).setup().get(), "alice", "pw1");
		assertEquals(16, got.await().getCode());
		assertFalse(host.isFinishing());
		assertTrue(page.isFinishing());
	}

	@Test
	public void unicomReportsTheShieldSdkLoadFailure() {
		sim("46001");
		AccountTest.Got<Void> got = new AccountTest.Got<>();
		new LoginController().checkThirdLoginSwitch(got);
		// SdkLoader finds no packed core (its entry name is hidden too): init fails and request answers 10021.
		assertEquals(10021, got.await().getCode());
		assertFalse(got.result.isSuccess());
	}

	private String startedUrl() {
		return urlIn(AccountTest.awaitStarted(host).getExtras());
	}

	private static String urlIn(Bundle b) {
		for (String key : b.keySet()) {
			Object v = b.get(key);
			if (v instanceof Bundle && urlIn((Bundle) v) != null) return urlIn((Bundle) v);
			if (v instanceof String && ((String) v).startsWith("http")) return (String) v;
		}
		return null;
	}
}
