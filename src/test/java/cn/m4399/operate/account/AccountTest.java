/*
 * Drives account flows end to end under Robolectric. Each test starts the local PlatformServer
 * with two accounts and initialises the SDK on a host activity. It then plays the user's and the
 * web page's part by calling the page's WebViewClient, the dialogs' views and activity results
 * directly. Results arrive through Got, a ResultCallback that await() polls while idling the main
 * looper, so server calls and posted UI work both make progress. Server-side effects are read from
 * the shared State. Tests that replace a route put the original endpoint back in a finally block.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.stub.PlatformServer;

/**
 * The account calls from the facade (or AccountApi where the facade has no call) against the stand-in server with
 * two accounts; the login and bind-phone pages' parts are played through their WebViewClient and JS bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Live server state: tests edit accounts in it before a call and read sessions and misc
	 * entries from it afterwards.
	 */
	private PlatformServer.State st;
	private FragmentActivity host;
	/**
	 * Kept so a test can pause and resume the game once a login page has finished.
	 */
	private ActivityController<FragmentActivity> game;
	/**
	 * Index 0 records that the logout listener ran, index 1 holds its fromGame flag.
	 */
	private final boolean[] loggedOut = new boolean[2];

	@Before
	public void setUp() throws Exception {
		PlatformServer server = PlatformServer.start();
		server.reset();
		st = server.state;
		st.accounts.put("1001", new JSONObject().put("uid", "1001").put("username", "alice").put("password", "pw1").put("nick", "Alice"));
		// Only bob has a phone, which the SMS verification test types; alice has none, which the
		// bind-state test starts from.
		st.accounts.put("1002", new JSONObject().put("uid", "1002").put("username", "bob").put("password", "pw2").put("nick", "Bob")
				.put("phone", "13800000002"));
		// Drops any user an earlier test left logged in, so each login starts with no account.
		SdkContext.getInstance().clearUser();
		host = (game = Robolectric.buildActivity(FragmentActivity.class).setup()).get();
		// A one-element array lets the anonymous listener set a flag that the test thread then
		// polls.
		final boolean[] init = new boolean[1];
		OperateCenter.getInstance().init(host, new OperateCenterConfig.Builder().setGameKey("g1").setDebugEnabled(true).build(),
				new OperateCenter.OnInitGloabListener() {
					public void onInitFinished(boolean success, int code, String message) {
						init[0] = true;
					}

					public void onUserAccountLogout(boolean fromGame) {
						loggedOut[0] = true;
						loggedOut[1] = fromGame;
					}

					public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
					}
				});
		// init finishes asynchronously, so every test waits here and starts with the SDK ready.
		await(() -> init[0]);
		// Reset before each test, and again in the refusal test before its second login, which
		// then expects the agreement dialog once more.
		AccountApi.lastAgreementShownTime = 0;
	}

	@Test
	public void loginRefusedAgreementThenWebLogin() throws Exception {
		// This label makes the login show an agreement dialog first; the navigate button refuses
		// it and the positive button agrees.
		st.misc.put("label:sdk_login_window", new JSONObject().put("content", "Terms").put("tips", "Read the terms")
				.put("btn_ok", new JSONObject().put("name", "Agree")).put("btn_cancel", new JSONObject().put("name", "Refuse")));
		Got<AccountData> refused = new Got<>();
		OperateCenter.getInstance().login(host, refused);
		clickInDialog("AgreementDialog", "m4399_ope_id_btn_navigate");
		assertEquals(AccountApi.ERROR_AGREEMENT_REFUSED, refused.await().getCode());
		assertFalse(refused.result.isSuccess());

		AccountApi.lastAgreementShownTime = 0;
		Got<AccountData> got = new Got<>();
		OperateCenter.getInstance().login(host, got);
		clickInDialog("AgreementDialog", "m4399_ope_id_btn_positive");
		AccountData alice = loginOnPage(got, "alice", "pw1");
		assertEquals("alice", alice.username);
		// Sessions map the account's state token to a uid, so this proves that the server session
		// belongs to alice.
		assertEquals("1001", st.sessions.get(SdkContext.getInstance().getAccountData().state));
		assertEquals("alice", AccountHistory.getAccounts());
	}

	@Test
	public void wrongPasswordEndsTheLoginWithTheServersMessage() throws Exception {
		Got<AccountData> got = new Got<>();
		OperateCenter.getInstance().login(host, got);
		followCallback(startedPage(host), "alice", "wrong");
		// A refused password ends the login with code 25 and passes the server's message through
		// unchanged.
		assertEquals(25, got.await().getCode());
		assertFalse(got.result.isSuccess());
		assertEquals("wrong password", got.result.getMessage());
	}

	@Test
	public void greetingShowsForThreeSecondsAfterLogin() throws Exception {
		Got<AccountData> got = new Got<>();
		OperateCenter.getInstance().login(host, got);
		AbsActivity page = startedPage(host);
		followCallback(page, "alice", "pw1");
		// Code 16 is the success code that playLoginPage also asserts; the login page finishes
		// itself once the result is sent.
		assertEquals(16, got.await().getCode());
		assertTrue(page.isFinishing());
		game.pause().resume();  // the game is back on top once the login page has gone
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// One second of main-looper time lets the greeting popup appear; three more seconds close
		// it, and because it is still the latest popup, no second greeting was shown.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		PopupWindow bubble = app.getLatestPopupWindow();
		assertTrue(bubble != null && bubble.isShowing());
		assertEquals("Welcome, Alice", ((TextView) bubble.getContentView()).getText().toString());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(bubble.isShowing());
		assertEquals(bubble, app.getLatestPopupWindow());
	}

	@Test
	public void loginActivatesTheAccountWithTheCodeFromTheHelpPage() throws Exception {
		st.accounts.get("1001").put("activated", false).put("activation_code", "AC-1001");
		Got<AccountData> got = new Got<>();
		OperateCenter.getInstance().login(host, got);
		followCallback(startedPage(host), "alice", "pw1");
		// With activated set to false, the login opens the activation dialog.
		Activation.ActivateDialog dialog = (Activation.ActivateDialog) awaitDialog("ActivateDialog");
		click(dialog, "m4399_id_tv_positive");  // nothing typed yet
		assertEquals(ResUtils.getString("m4399_ope_account_activation_no_null"), ShadowToast.getTextOfLatestToast());
		click(dialog, "m4399_ope_id_ll_get_code");
		dialog.onRequestFinished("AC-1001");  // the help page's script hands the account's code over
		ShadowLooper.idleMainLooper();
		click(dialog, "m4399_id_tv_positive");
		// Confirming with the code from the help page succeeds, and the server-side account is now
		// marked activated.
		assertEquals(16, got.await().getCode());
		assertTrue(got.result.getData().activated);
		assertTrue(st.accounts.get("1001").getBoolean("activated"));
	}

	@Test
	public void switchAccountThroughTheGameBox() throws Exception {
		// Alice's state token is kept so the test can check that the switch ends her server
		// session.
		String aliceState = login("alice", "pw1").state;
		Got<AccountData> got = new Got<>();
		AccountApi.authorize(host, 22, got);  // the user centre's switch
		AbsActivity page = startedPage(host);
		// The page's game-box button asks the game box to switch users, not to log the current one in.
		((LoginWebFragment) page.getCurrentFragment()).new WechatSupport().doOauthLogin();
		// The game-box request is started for a result, so the test answers it through the page's
		// shadow with receiveResult.
		Intent gameBox = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("com.m4399.gamecenter.action.SWITCH_USER", gameBox.getAction());

		// The game box (outside) answers with bob's refresh token, which the platform issued to it.
		st.accounts.get("1002").put("refresh_token", "rt-bob");
		shadowOf(page).receiveResult(gameBox, Activity.RESULT_OK,
				new Intent().putExtra("uid", "1002").putExtra("refresh_token", "rt-bob").putExtra("udid", "u1"));
		assertEquals(16, got.await().getCode());
		AccountData bob = got.result.getData();
		assertEquals("bob", bob.username);
		assertTrue(SdkContext.getInstance().getAccountData().isValid());
		assertEquals("1002", st.sessions.get(bob.state));
		// The old session is removed asynchronously, so the test polls for it instead of asserting
		// at once.
		await(() -> !st.sessions.containsKey(aliceState));
	}

	@Test
	public void gameBoxAnsweringTheUidAsALongSendsItWithTheRefresh() throws Exception {
		// The test wraps the refresh route to record its device parameter, then delegates to the
		// original handler, which finally restores for later tests.
		PlatformServer server = PlatformServer.start();
		PlatformServer.Endpoint refresh = server.route("/openapiv2/oauth-getinfobyrefresh.html");
		String[] device = new String[1];
		server.route("/openapiv2/oauth-getinfobyrefresh.html", r -> {
			device[0] = r.param("device");
			return refresh.handle(r);
		});
		try {
			Got<AccountData> got = new Got<>();
			AccountApi.authorize(host, 22, got);
			AbsActivity page = startedPage(host);
			((LoginWebFragment) page.getCurrentFragment()).new WechatSupport().doOauthLogin();
			st.accounts.get("1002").put("refresh_token", "rt-bob");
			shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("uid", 1002L).putExtra("refresh_token", "rt-bob").putExtra("udid", "u1"));
			assertEquals(16, got.await().getCode());
			assertEquals("1002", new JSONObject(device[0]).getString("uid"));
		} finally {
			server.route("/openapiv2/oauth-getinfobyrefresh.html", refresh);
		}
	}

	@Test
	public void gameBoxThatCannotStartOauthEndsTheLogin() throws Exception {
		SdkContext.getInstance().getConfig().gameboxAuthLoginEnabled = true;  // the game's config turns game-box login on
		// The package plus a launcher entry makes the game box look installed. With
		// checkActivities(true), starting an activity the package manager cannot resolve throws,
		// so the OAuth step cannot start and the login ends with code 25 and the page finishing.
		PackageInfo box = new PackageInfo();
		box.packageName = "com.m4399.gamecenter";
		shadowOf(host.getPackageManager()).installPackage(box);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = box.packageName;
		launcher.activityInfo.name = "Main";
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(box.packageName), launcher);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // this game box has no OAuth activity
		Got<AccountData> got = new Got<>();
		OperateCenter.getInstance().login(host, got);
		AbsActivity page = startedPage(host);
		assertEquals(25, got.await().getCode());
		assertFalse(got.result.isSuccess());
		assertTrue(page.isFinishing());
	}

	@Test
	public void loginWhoseSessionTheServerRefusesEndsFailed() throws Exception {
		PlatformServer server = PlatformServer.start();
		PlatformServer.Endpoint heartbeat = server.route("/online/heartbeat");
		// Each heartbeat clears all sessions before it is handled, so the check after login fails
		// with the server's "not logged in" message.
		server.route("/online/heartbeat", r -> {
			st.sessions.clear();  // the session has ended at the server by the time the SDK asks for it
			return heartbeat.handle(r);
		});
		try {
			Got<AccountData> got = new Got<>();
			OperateCenter.getInstance().login(host, got);
			followCallback(startedPage(host), "alice", "pw1");
			assertEquals(25, got.await().getCode());
			assertFalse(got.result.isSuccess());
			assertEquals("not logged in", got.result.getMessage());
		} finally {
			server.route("/online/heartbeat", heartbeat);
		}
	}

	@Test
	public void resumeLoginWithSessionAndExpiredOne() throws Exception {
		AccountData alice = login("alice", "pw1");
		Got<AccountData> got = new Got<>();
		// Resuming with a live account succeeds with code 16. An account whose state token has no
		// server session gets code 608 instead.
		AccountApi.loginWithAccount(host, alice, 1, got);
		assertEquals(16, got.await().getCode());
		assertEquals("alice", got.result.getData().username);

		AccountData expired = new AccountData();
		expired.uid = "1001";
		expired.state = "st-expired";
		Got<AccountData> failed = new Got<>();
		AccountApi.loginWithAccount(host, expired, 1, failed);
		assertEquals(608, failed.await().getCode());
		assertFalse(failed.result.isSuccess());
	}

	@Test
	public void logoutEndsTheSessionAndTellsTheGame() throws Exception {
		String state = login("alice", "pw1").state;
		// The listener has already run when logout returns, with fromGame true; the server session
		// goes later, so it is polled.
		OperateCenter.getInstance().logout();
		assertTrue(loggedOut[0]);
		assertTrue(loggedOut[1]);
		assertFalse(SdkContext.getInstance().getAccountData().isValid());
		await(() -> !st.sessions.containsKey(state));
	}

	@Test
	public void securityVerificationWithAWrongSmsCodeFirst() throws Exception {
		// With verify set, bob's login stops at the SMS verification dialog instead of finishing.
		st.accounts.get("1002").put("verify", 1);
		Got<AccountData> got = new Got<>();
		OperateCenter.getInstance().login(host, got);
		AbsActivity page = startedPage(host);
		followCallback(page, "bob", "pw2");
		Dialog verify = awaitDialog("SmsVerifyDialog");
		verify.onBackPressed();  // only the dialog's return arrow cancels it
		assertTrue(verify.isShowing());
		text(verify, "m4399_sms_verify_phone_number", "13800000002");
		click(verify, "m4399_sms_verify_code_btn");
		// The server records each code it sends under a key starting with sms-sent:, which
		// sentCode reads.
		await(() -> sentCode() != null);
		await(() -> view(verify, "m4399_sms_verify_down_timer_text").getVisibility() == View.VISIBLE);

		String code = sentCode();
		// Picks a six-digit code that always differs from the sent one, so the first confirm is
		// refused.
		text(verify, "m4399_sms_verify_sms_code", code.equals("111111") ? "222222" : "111111");
		click(verify, "m4399_ope_sms_verify_confirm_btn");
		await(() -> "wrong SMS code".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code only shows a toast, and the login callback has not been called yet.
		assertEquals(null, got.result);

		text(verify, "m4399_sms_verify_sms_code", code);
		click(verify, "m4399_ope_sms_verify_confirm_btn");
		assertEquals(16, got.await().getCode());
		assertEquals("bob", got.result.getData().username);
	}

	@Test
	public void bindPhoneAndCheckBindState() throws Exception {
		login("alice", "pw1");
		int[] bindState = new int[1];
		// State 2 is what alice gets with no phone; after the bind below it becomes 1.
		OperateCenter.getInstance().checkPhoneBindState((state, message) -> bindState[0] = state);
		await(() -> bindState[0] == 2);

		Object[] bound = new Object[2];
		OperateCenter.getInstance().bindPhone(host, (code, message) -> {
			bound[0] = code;
			bound[1] = message;
		});
		// The bind page is built from the intent the SDK started. Its fragment's onResult is then
		// called the way the page would call it, after the test has set the phone on the server.
		ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, awaitStarted(host)).setup();
		BindPhoneFragment fragment = (BindPhoneFragment) page.get().getCurrentFragment();
		st.accounts.get("1001").put("phone", "13900000001");  // what the page's server side does
		fragment.onResult(1, "bound");
		page.pause().stop().destroy();
		assertEquals(1, bound[0]);
		assertEquals("bound", bound[1]);

		OperateCenter.getInstance().checkPhoneBindState((state, message) -> bindState[0] = state);
		await(() -> bindState[0] == 1);
		bound[0] = null;
		// With a phone already bound, bindPhone answers 1 without the test building any page.
		OperateCenter.getInstance().bindPhone(host, (code, message) -> bound[0] = code);
		await(() -> Integer.valueOf(1).equals(bound[0]));
	}

	// ---- the pages' and the user's part ----

	private AccountData login(String user, String password) throws Exception {
		Got<AccountData> got = new Got<>();
		OperateCenter.getInstance().login(host, got);
		return loginOnPage(got, user, password);
	}

	private AccountData loginOnPage(Got<AccountData> got, String user, String password) throws Exception {
		return playLoginPage(startedPage(host), got, user, password);
	}

	/**
	 * Shared by every successful login in these tests: it requires code 16 and success, and the
	 * failure message shows the server's text.
	 */
	private AccountData playLoginPage(AbsActivity page, Got<AccountData> got, String user, String password) throws Exception {
		followCallback(page, user, password);
		OperationResult<AccountData> result = got.await();
		assertEquals(result.getMessage(), 16, result.getCode());
		assertTrue(result.isSuccess());
		return result.getData();
	}

	/** The login page, once the user typed a name and password, goes to the OAuth callback address. */
	static void followCallback(AbsActivity page, String user, String password) {
		WebView web = page.findViewById(ResUtils.getIdId("m4399_native_webview"));
		assertNotNull(web);
		// Calling shouldOverrideUrlLoading directly replays the page's navigation; the name and
		// password travel in the callback address's query string.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://m.platform-api.example/openapi/oauth-callback.html?username=" + user + "&password=" + password);
	}

	/**
	 * Builds and sets up the OperateActivity from the intent the host started, so its fragment and
	 * WebView exist for the caller.
	 */
	public static AbsActivity startedPage(Activity host) {
		return Robolectric.buildActivity(OperateActivity.class, awaitStarted(host)).setup().get();
	}

	/**
	 * Each getNextStartedActivity call takes one intent off the host's queue, so any intent
	 * started before the wanted one must already have been consumed.
	 */
	public static Intent awaitStarted(Activity host) {
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * Returns the first sms-sent entry in the map's own order; this relies on only one code having
	 * been sent.
	 */
	private String sentCode() {
		for (String key : st.misc.keySet()) {
			if (key.startsWith("sms-sent:")) return (String) st.misc.get(key);
		}
		return null;
	}

	/**
	 * Matches only a showing dialog whose class has this simple name, so an older dialog of
	 * another type that is still showing does not count.
	 */
	public static Dialog awaitDialog(String type) {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().getClass().getSimpleName().equals(type));
		return ShadowDialog.getLatestDialog();
	}

	private void clickInDialog(String type, String id) {
		click(awaitDialog(type), id);
	}

	public static View view(Dialog dialog, String id) {
		return dialog.findViewById(ResUtils.getIdId(id));
	}

	private static void click(Dialog dialog, String id) {
		view(dialog, id).performClick();
	}

	private static void text(Dialog dialog, String id, String text) {
		((EditText) view(dialog, id)).setText(text);
	}

	/**
	 * Polls every 10 ms for up to 20 s and idles the main looper each round, so posted callbacks
	 * and dialogs run on this thread; when the time runs out, the test fails.
	 */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * result is volatile because the callback may be written from another thread. It keeps the
	 * last result delivered, and await returns as soon as any result is set.
	 */
	static class Got<T> implements ResultCallback<T> {
		volatile OperationResult<T> result;

		@Override
		public void onResult(OperationResult<T> result) {
			this.result = result;
		}

		OperationResult<T> await() {
			AccountTest.await(() -> result != null);
			return result;
		}
	}
}
