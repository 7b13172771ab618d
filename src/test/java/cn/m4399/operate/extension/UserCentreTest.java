/*
 * Drives the user-centre, settings, feedback, coupon and in-page link features end to end against
 * the local PlatformServer. setUp resets the server state to two accounts and one game config,
 * clears the SDK user and initialises OperateCenter, with the logout and switch callbacks feeding
 * the shared AtomicReferences. Each test logs in through login(), opens dialogs or pages, and
 * plays the page side by calling JS bridge methods by reflection and the WebViewClient by hand.
 * gameBox registers a ResolveInfo in the package manager so that an intent resolves to the
 * game-box package; without it the SDK's jumps find nothing to start.
 */
package cn.m4399.operate.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static cn.m4399.operate.account.AccountTest.await;
import static cn.m4399.operate.account.AccountTest.awaitDialog;
import static cn.m4399.operate.account.AccountTest.awaitStarted;
import static cn.m4399.operate.account.AccountTest.startedPage;
import static cn.m4399.operate.account.AccountTest.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.User;
import cn.m4399.operate.account.LoginWebFragment;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.extension.person.UrlHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.stub.AntiEndpoints;
import cn.m4399.stub.PlatformServer;

/**
 * The user-centre calls from the facade after a login against the stand-in server, with two accounts: alice (VIP,
 * no phone) and bob (phone bound). Pages are played through their JS bridges and WebViewClients; the game box is
 * outside, so its part is the intent recorded by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
	/**
	 * Put into the game config below; the coupon-list test expects the list dialog to load exactly
	 * this URL.
	 */
	private static final String COUPON_URL = "https://m.platform-api.example/openapi/coupons.html";
	/**
	 * Put into the game config as customer_url; the panel's serviceClick is expected to open it
	 * unchanged as the entry URL.
	 */
	private static final String SERVICE_URL = "https://m.platform-api.example/openapi/ics.html";
	/**
	 * The package gameBox gives every registered ResolveInfo, and the package that token-carrying
	 * intents must name.
	 */
	private static final String BOX = "com.m4399.gamecenter";
	private static final String ROUTER = "com.m4399.gamecenter.action.ROUTER";
	/**
	 * Server state shared with the tests, which edit accounts, coupons, sessions and misc directly
	 * to play the server's side between steps.
	 */
	private PlatformServer.State st;
	/**
	 * The controller is kept, not only the activity, so login and the real-name test can pause and
	 * resume the game.
	 */
	private ActivityController<FragmentActivity> game;
	private FragmentActivity host;
	/**
	 * Null until the SDK reports a logout; personalSettings resets it to null to wait for a second
	 * logout.
	 */
	private final AtomicReference<Boolean> loggedOut = new AtomicReference<>();
	/**
	 * Holds the user only for switches reported as coming from the user centre; any other switch
	 * stores null, so the switch wait in userCentre keeps waiting.
	 */
	private final AtomicReference<User> switched = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		PlatformServer server = PlatformServer.start();
		// Clears the state an earlier test left on the server before the accounts below are added.
		server.reset();
		st = server.state;
		st.accounts.put("1001", new JSONObject().put("uid", "1001").put("username", "alice").put("password", "pw").put("nick", "Alice")
				.put("vip_level", 2).put("personal_realname", "Alice A").put("personal_qq", "10001"));
		st.accounts.put("1002", new JSONObject().put("uid", "1002").put("username", "bob").put("password", "pw").put("nick", "Bob")
				.put("phone", "13800000002"));
		st.realName.put("1001", AntiEndpoints.ADULT);  // adults: no real-name pop-ups
		st.realName.put("1002", AntiEndpoints.ADULT);
		st.gameConfigs.put("", new JSONObject().put("operate_config", new JSONObject().put("my_coupon_url", COUPON_URL)
				.put("customer_url", SERVICE_URL)));
		// Drops any user an earlier test logged in, so each test starts logged out.
		SdkContext.getInstance().clearUser();
		// setup() creates, starts and resumes the activity, so the SDK is initialised from a
		// resumed game.
		game = Robolectric.buildActivity(FragmentActivity.class).setup();
		host = game.get();
		AtomicReference<Boolean> init = new AtomicReference<>();
		OperateCenter.getInstance().init(host, new OperateCenterConfig.Builder().setGameKey("g1").setDebugEnabled(true).build(),
				new OperateCenter.OnInitGloabListener() {
					public void onInitFinished(boolean success, int code, String message) {
						init.set(success);
					}

					public void onUserAccountLogout(boolean fromGame) {
						loggedOut.set(fromGame);
					}

					public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
						switched.set(fromUserCenter ? user : null);
					}
				});
		// Only waits until init has answered; whether it succeeded is not checked here.
		await(() -> init.get() != null);
	}

	/** The panel's bridge: user, red dot, ping text, switch account through the game box, game-box jumps. */
	@Test
	public void userCentre() throws Exception {
		login("alice");
		st.misc.put("complaint:1001", "m7");
		Dialog uc = openUserCenter();
		Object pc = bridge(uc, "personalCenter");
		// The bridge returns the user as a JSON string, so it is parsed to read the uid.
		assertEquals("1001", new JSONObject((String) call(pc, "user")).getString("uid"));
		WebView web = web(uc);
		// Reporting the panel page as loaded makes the dialog load the red-dot script, which may
		// come later, hence the wait.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.platform-api.example/uc.html");
		await(() -> "javascript:window.msgRedDotVisible();".equals(shadowOf(web).getLastLoadedUrl()));
		((UserCenterDialog) uc).update(null, 99999);
		// A ping of 99999 is formatted into the un-smooth text, and that text is pushed into the
		// page as its last loaded URL.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains(ResUtils.getFormattedStringById(
				ResUtils.getStringId("m4399_ope_index_ping_un_smooth"), 99999)));

		// Registered without a package, so the router intent started by websiteClick resolves and
		// its routerUrl can be read.
		gameBox(new Intent(ROUTER));
		call(pc, "websiteClick");
		assertEquals("gamedetail/activity", shadowOf(host).getNextStartedActivity().getStringExtra("routerUrl"));
		String news = "https://m.platform-api.example/news.html";
		// alHtmlClick takes a JSON string with name and url and opens a separate
		// UserCenterHtmlDialog that loads that url.
		call(pc, "alHtmlClick", new JSONObject().put("name", "News").put("url", news).toString());
		assertEquals(news, shadowOf(web(awaitDialog("UserCenterHtmlDialog"))).getLastLoadedUrl());

		gameBox(new Intent("com.m4399.gamecenter.action.SWITCH_USER").setPackage(BOX));
		// Gives bob the refresh token that the game-box result below carries, so the server side
		// knows it.
		st.accounts.get("1002").put("refresh_token", "rt-bob");
		call(pc, "switchAccount");
		// switchAccount starts a login page, whose WeChat path asks the game box for an account by
		// starting it for a result.
		AbsActivity page = startedPage(host);
		((LoginWebFragment) page.getCurrentFragment()).new WechatSupport().doOauthLogin();
		Intent box = shadowOf(page).getNextStartedActivityForResult().intent;
		// Answering that request with bob's uid and token completes the switch without a password.
		shadowOf(page).receiveResult(box, Activity.RESULT_OK,
				new Intent().putExtra("uid", "1002").putExtra("refresh_token", "rt-bob").putExtra("udid", "u1"));
		await(() -> switched.get() != null);
		assertEquals("1002", switched.get().getUid());
		// After the switch the panel reloads its user through the userRefresh script.
		assertEquals("javascript:window.userRefresh();", shadowOf(web).getLastLoadedUrl());
	}

	/** Settings rows per account, VIP edit with a bad phone first, bind phone, logout, change password. */
	@Test
	public void personalSettings() throws Exception {
		login("alice");
		Dialog set = openSettings();
		View phoneRow = view(set, "m4399_ope_id_ll_bind_phone");
		// alice has no phone, so her phone row shows the not-bound prompt.
		assertEquals("not bound", text(phoneRow, "m4399_ope_id_user_setting_prompt"));

		view(set, "m4399_ope_id_ll_vip_info").performClick();
		Dialog vip = awaitDialog("VipInfoDialog");
		// The VIP fields are filled from the server asynchronously; edits start only after the QQ
		// field has arrived.
		await(() -> "10001".equals(editor(vip, "m4399_ope_id_vip_qq_account_container").getText().toString()));
		assertEquals("Alice A", editor(vip, "m4399_ope_id_vip_real_name_container").getText().toString());
		editor(vip, "m4399_ope_id_vip_birthday_container").setText("1990-01-05");
		// Seven digits fail the length check: a toast, and the dialog stays open; the eleven-digit
		// number below passes and the dialog closes.
		editor(vip, "m4399_ope_id_vip_phone_no_container").setText("1390000");
		click(vip, "m4399_operate_nav_right");
		assertEquals(ResUtils.getString("m4399_ope_vip_info_phone_length_wrong"), ShadowToast.getTextOfLatestToast());
		editor(vip, "m4399_ope_id_vip_phone_no_container").setText("13900000001");
		click(vip, "m4399_operate_nav_right");
		await(() -> !vip.isShowing());
		// The saved fields reach the server account under the personal_ keys.
		assertEquals("13900000001", st.accounts.get("1001").getString("personal_phone"));
		assertEquals("1990-01-05", st.accounts.get("1001").getString("personal_birthday"));

		phoneRow.performClick();
		Dialog bind = awaitDialog("BindPhoneDialog");
		st.accounts.get("1001").put("phone", "13900000001");  // the bind page's own work on the server
		// followUrl reports the bind page loaded, then navigates to its success URL; the row
		// refreshes from the server and masks the number as 139****0001.
		followUrl(bind, "https://m.platform-api.example/openapi/page.html?type=BIND_PHONE&result=success");
		await(() -> "139****0001".equals(text(phoneRow, "m4399_ope_id_user_setting_prompt")));

		click(set, "m4399_ope_id_ll_logout_account");
		click(awaitDialog("ConfirmDialog"), "m4399_id_tv_positive");
		await(() -> loggedOut.get() != null);
		// Logging out also closes the settings dialog.
		assertFalse(set.isShowing());

		login("bob");
		Dialog bobSet = openSettings();
		// bob has no VIP level, so the VIP row is hidden, and his bound phone shows masked.
		assertEquals(View.GONE, view(bobSet, "m4399_ope_id_ll_vip_info").getVisibility());
		assertEquals("138****0002", text(view(bobSet, "m4399_ope_id_ll_bind_phone"), "m4399_ope_id_user_setting_prompt"));
		// Cleared so the wait below sees only the logout that follows the password change.
		loggedOut.set(null);
		click(bobSet, "m4399_ope_id_ll_center_pwd");
		// A successful password change asks for confirmation, then logs the user out.
		followUrl(awaitDialog("ChangePasswordDialog"), "https://m.platform-api.example/openapi/page.html?result=success");
		click(awaitDialog("ConfirmDialog"), "m4399_id_tv_positive");
		await(() -> loggedOut.get() != null);
	}

	/** Feedback page from the facade, customer service from the panel, a violation report with the game's fields. */
	@Test
	public void feedbackServiceAndReport() throws Exception {
		login("alice");
		OperateCenter.getInstance().openFeedback(host);
		Intent feedback = awaitStarted(host);
		// openFeedback starts OperateActivity with FeedbackFragment; the entry URL is the
		// complaint page with the SDK version appended.
		assertEquals(FeedbackFragment.class.getName(), feedback.getStringExtra("AbsActivity.KEY_FRAGMENT"));
		String url = feedback.getBundleExtra("AbsActivity.KEY_ARGUMENTS").getString(HtmlFragment.KEY_ENTRY_URL);
		// The URL is the assertion message, so a failure shows what was built.
		assertTrue(url, url.contains("/complaintAdd.html?") && url.contains("&sdk_version="));
		Activity page = Robolectric.buildActivity(OperateActivity.class, feedback).setup().get();
		WebView fw = page.findViewById(ResUtils.getIdId("m4399_native_webview"));
		call(shadowOf(fw).getJavascriptInterface("CommitComplaintsSuccess"), "onCommitSuccess");  // the page sent it
		// A successful commit finishes the feedback activity.
		assertTrue(page.isFinishing());

		call(bridge(openUserCenter(), "personalCenter"), "serviceClick");
		Intent service = awaitStarted(host);
		// From the panel the service page opens with the 54 variant of the fragment and the
		// configured URL as is.
		assertEquals(CustomerServiceFragment54.class.getName(), service.getStringExtra("AbsActivity.KEY_FRAGMENT"));
		assertEquals(SERVICE_URL, service.getBundleExtra("AbsActivity.KEY_ARGUMENTS").getString(HtmlFragment.KEY_ENTRY_URL));
		View box = Robolectric.buildActivity(OperateActivity.class, service).setup().get()
				.findViewById(ResUtils.getIdId("m4399_fragment_container"));
		box.getViewTreeObserver().dispatchOnGlobalLayout();  // the keyboard goes up or down
		// After the layout pass the container has a positive height.
		assertTrue(box.getLayoutParams().height > 0);
		// Logged out so bob can log in next.
		OperateCenter.getInstance().logout();

		AccountData bob = login("bob");
		OperateCenter.getInstance().reportViolation(host, Collections.singletonMap("role_id", "r9"));
		Dialog report = awaitDialog("ReportViolationDialog");
		// The bridge's arg() returns a JSON string that carries the game's extra fields, here
		// role_id, plus the login state.
		JSONObject arg = new JSONObject((String) call(bridge(report, "reportViolationNatives"), "arg"));
		assertEquals("r9", arg.getString("role_id"));
		assertEquals(bob.state, arg.getString("state"));
		call(bridge(report, "CommitComplaintsSuccess"), "onCommitSuccess");
		// The commit bridge closes the report dialog.
		await(() -> !report.isShowing());
	}

	/** A coupon issued to a user pops once after the login: bob's opens the game box, alice's is kept; the list. */
	@Test
	public void newCouponAndCouponList() throws Exception {
		// Each user gets one coupon: 88 for alice, 89 for bob.
		st.coupons.put("1001", new ArrayList<>(Collections.singletonList(coupon(88, "5 off"))));
		st.coupons.put("1002", new ArrayList<>(Collections.singletonList(coupon(89, "9 off"))));
		// Registered before bob's login so the coupon pop-up can open the game box.
		gameBox(new Intent(ROUTER).setPackage(BOX));
		login("bob");
		click(awaitDialog("CouponDialog"), "m4399_ope_id_btn_coupon_box");
		Intent box = shadowOf(host).getNextStartedActivity();
		assertEquals("coupon/center", box.getStringExtra("routerUrl"));
		// The box receives routerUrl coupon/center and the coupon id as the string "89".
		assertEquals("89", box.getStringExtra("coupon_id"));
		OperateCenter.getInstance().logout();

		login("alice");
		Dialog pop = awaitDialog("CouponDialog");
		assertEquals("5 off", text(pop.getWindow().getDecorView(), "m4399_ope_id_tv_coupon_name"));
		click(pop, "m4399_ope_id_btn_coupon_cancel");
		// Cancelling keeps the coupon: a success toast, the dialog closes, and the server coupon
		// is marked popped.
		assertEquals(ResUtils.getString("m4399_ope_account_coupon_dialog_get_success"), ShadowToast.getTextOfLatestToast());
		assertFalse(pop.isShowing());
		assertTrue(st.coupons.get("1001").get(0).getBoolean("popped"));

		Object pc = bridge(openUserCenter(), "personalCenter");
		assertEquals(true, call(pc, "isNewCouponState"));
		// The new-coupon flag reads true once and false after, so the first read clears it.
		assertEquals(false, call(pc, "isNewCouponState"));
		// itemClick with source coupon opens the list dialog, which loads the configured coupon
		// URL.
		call(pc, "itemClick", "{\"source\":\"coupon\"}");
		Dialog list = awaitDialog("CouponListDialog");
		assertEquals(COUPON_URL, shadowOf(web(list)).getLastLoadedUrl());
	}

	/** Each link scheme to its target; game-box targets as intents, other pages in the SDK's activity. */
	@Test
	public void inPageLinks() throws Exception {
		login("alice");
		// copy: puts the text after the colon on the clipboard; no dialog is passed.
		UrlActions.handleUrl(host, null, "copy:CODE-1");
		ClipboardManager cm = (ClipboardManager) host.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CODE-1", cm.getPrimaryClip().getItemAt(0).getText().toString());

		UrlActions.handleUrl(host, null, "jump-to-server:" + SERVICE_URL + "?a=1&title=Help&b=2");
		Intent service = shadowOf(host).getNextStartedActivity();
		assertEquals(CustomerServiceFragment.class.getName(), service.getStringExtra("AbsActivity.KEY_FRAGMENT"));
		// jump-to-server removes the title parameter and keeps the rest: ?a=1&title=Help&b=2
		// becomes ?a=1&b=2, opened with CustomerServiceFragment, not the 54 variant.
		assertEquals(SERVICE_URL + "?a=1&b=2", service.getBundleExtra("AbsActivity.KEY_ARGUMENTS").getString(HtmlFragment.KEY_ENTRY_URL));

		UrlActions.handleUrl(host, null, "https://m.platform-api.example/news.html?x=1&android-custom-title=News");
		Intent page = shadowOf(host).getNextStartedActivity();
		// A plain https link loses its android-custom-title parameter:
		// ?x=1&android-custom-title=News becomes ?x=1.
		assertEquals("https://m.platform-api.example/news.html?x=1",
				page.getBundleExtra("AbsActivity.KEY_ARGUMENTS").getString(HtmlFragment.KEY_ENTRY_URL));

		UrlActions.handleUrl(host, null, "jump-to-post-detail:12");  // no game box: nothing starts
		assertNull(shadowOf(host).getNextStartedActivity());
		// The router intent is registered both without and with the package before the post link
		// is tried again.
		gameBox(new Intent(ROUTER));
		gameBox(new Intent(ROUTER).setPackage(BOX));
		UrlActions.handleUrl(host, null, "jump-to-post-detail:12");
		// The post id after the colon becomes an int extra: jump-to-post-detail:12 gives 12.
		assertEquals(12, shadowOf(host).getNextStartedActivity().getIntExtra("intent.extra.gamehub.post.id", 0));
		// The tool link splits at its parameters: the URL before &game-box-tool-id, id 7 as an
		// int, title Map.
		UrlActions.handleUrl(host, null, "jump-to-game-box-tool:https://t.example/map&game-box-tool-id=7&game-box-tool-title=Map");
		Intent tool = shadowOf(host).getNextStartedActivity();
		assertEquals(7, tool.getIntExtra("intent.extra.game.tool.id", 0));
		assertEquals("https://t.example/map", tool.getStringExtra("intent.extra.webview.url"));
		assertEquals("Map", tool.getStringExtra("intent.extra.webview.title"));
		String act = "https://a.example/activity/55.html";
		// The activity link is sent as a view intent whose data carries the id and the encoded
		// page URL; only its id is checked.
		gameBox(new Intent(Intent.ACTION_VIEW, Uri.parse("m4399://activityDetail?id=55&url=" + URLEncoder.encode(act, "UTF-8"))));
		UrlActions.handleUrl(host, null, "jump-to-game-box-activies:" + act);
		assertEquals("55", shadowOf(host).getNextStartedActivity().getData().getQueryParameter("id"));
	}

	/** The game-box jumps that carry the access token name the game box, so only it can take them. */
	@Test
	public void tokenCarryingGameBoxIntentsNameTheGameBox() throws Exception {
		login("alice");
		String gift = "com.m4399.gamecenter.action.GAME_GIFT", forum = "com.m4399.gamecenter.action.FORUMS_DETAILS";
		gameBox(new Intent(gift).setPackage(BOX));
		gameBox(new Intent(forum).setPackage(BOX));
		Object pc = bridge(openUserCenter(), "personalCenter");
		// giftClick takes the intent action from its JSON argument; action and package are
		// compared as one string so a failure shows both.
		call(pc, "giftClick", new JSONObject().put("action", gift).toString());
		Intent box = shadowOf(host).getNextStartedActivity();
		assertEquals(gift + " in " + BOX, box.getAction() + " in " + box.getPackage());
		// itemClick with source circle starts the forum action, also in the box package.
		call(pc, "itemClick", "{\"source\":\"circle\"}");
		box = shadowOf(host).getNextStartedActivity();
		assertEquals(forum + " in " + BOX, box.getAction() + " in " + box.getPackage());
	}

	/** The real-name page reports completion, but the verifying heartbeat fails: the link's host is not told of success. */
	@Test
	public void realNameCallerWaitsForTheVerification() throws Exception {
		login("alice");
		Dialog uc = openUserCenter();
		// The real-name page is started for the panel dialog, which is passed as the link's host.
		UrlActions.handleUrl(host, uc, "jump-to-auth-H5");
		ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, awaitStarted(host)).setup();
		((BindIdCardFragment) page.get().getCurrentFragment()).send("{\"name\":\"sec:abroad/realname/success\"}");
		PlatformServer server = PlatformServer.start();
		// The current heartbeat handler is kept so the wrapper below can delegate to it and the
		// finally block can put it back for later tests.
		PlatformServer.Endpoint beat = server.route("/online/heartbeat");
		// the verifying heartbeat (the one that sends the token) finds the session taken over on another device
		server.route("/online/heartbeat", r -> {
			if (!r.param("token").isEmpty()) st.misc.put(AntiEndpoints.TOKEN + "1001", "elsewhere");
			return beat.handle(r);
		});
		try {
			// The page is paused, the game is resumed, and only then is the page stopped and
			// destroyed, as when a user leaves the page.
			page.pause();
			game.pause().resume();  // the game is in front again when the page goes
			page.stop().destroy();
			await(() -> "token expired".equals(ShadowToast.getTextOfLatestToast()));
			// The failed check shows a token-expired toast and the panel stays open, since no
			// success is reported to it.
			assertTrue(uc.isShowing());
		} finally {
			server.route("/online/heartbeat", beat);
		}
	}

	/** The back key with unsaved VIP edits asks first, as the return button does. */
	@Test
	public void backWithUnsavedVipEditsAsksFirst() throws Exception {
		login("alice");
		view(openSettings(), "m4399_ope_id_ll_vip_info").performClick();
		Dialog vip = awaitDialog("VipInfoDialog");
		await(() -> "10001".equals(editor(vip, "m4399_ope_id_vip_qq_account_container").getText().toString()));
		// Changing the loaded QQ 10001 to 10002 leaves an unsaved edit.
		editor(vip, "m4399_ope_id_vip_qq_account_container").setText("10002");
		vip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both key actions are sent, as a real back press delivers them.
		vip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		awaitDialog("ConfirmDialog");
		// The confirm dialog appears and the VIP dialog stays open behind it.
		assertTrue(vip.isShowing());
	}

	/** A page-url answer with an error code in its body reaches the caller as that failure. */
	@Test
	public void pageUrlErrorReachesTheCaller() throws Exception {
		login("alice");
		st.sessions.clear();  // the login expired on the server
		AtomicReference<OperationResult<String>> got = new AtomicReference<>();
		// The callback only stores the result; the wait below runs until it arrives.
		UrlHelper.fetch(host, "BIND_PHONE", got::set);
		await(() -> got.get() != null);
		assertFalse(got.get().isSuccess());
		// The error code 606 from the answer's body is passed on as the result's code.
		assertEquals(606, got.get().getCode());
	}

	// ---- the pages', the user's and the game box's part ----

	private AccountData login(String user) throws Exception {
		// Logs in through the login page: the callback URL with username and password plays the
		// page's redirect, then the loop below runs the SDK's work.
		AtomicReference<OperationResult<AccountData>> got = new AtomicReference<>();
		OperateCenter.getInstance().login(host, got::set);
		AbsActivity page = startedPage(host);
		WebView web = page.findViewById(ResUtils.getIdId("m4399_native_webview"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://m.platform-api.example/openapi/oauth-callback.html?username=" + user + "&password=pw");
		// one main-looper task at a time, so the game is in front again as soon as the login page is gone
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs until a result arrives or the page starts finishing, for at most 20 seconds; when
		// the looper is idle it sleeps, since background work posts tasks later.
		for (long end = System.currentTimeMillis() + 20_000; got.get() == null && !page.isFinishing(); ) {
			if (System.currentTimeMillis() > end) fail("login timed out");
			if (main.isIdle()) Thread.sleep(5);
			else main.runOneTask();
		}
		// Bringing the game back to the front lets the login flow finish before the result is
		// checked.
		game.pause().resume();
		await(() -> got.get() != null);
		// The result's message is the failure text, so a rejected login says why.
		assertTrue(got.get().getMessage(), got.get().isSuccess());
		return got.get().getData();
	}

	private Dialog openUserCenter() {
		OperateCenter.getInstance().openUserCenter(host);
		// The panel dialog is found by its class name among shown dialogs.
		Dialog uc = awaitDialog("UserCenterDialog");
		// Ping values (the stand-in names a ping host) would replace the page's last url that these tests read.
		SdkContext.getInstance().getPingMonitor().deleteObserver((UserCenterDialog) uc);
		return uc;
	}

	private Dialog openSettings() throws Exception {
		// The settings dialog is opened from the panel's bridge, as the page would do.
		call(bridge(openUserCenter(), "personalCenter"), "personalSettingClick");
		return awaitDialog("PersonalSettingDialog");
	}

	private static JSONObject coupon(int id, String name) throws Exception {
		// A coupon in the shape the server hands out; only id and name vary between tests.
		return new JSONObject().put("id", id).put("quota", 5).put("name", name).put("expire_time", "2030-01-01").put("type", 3);
	}

	private void gameBox(Intent intent) {
		// A ResolveInfo pointing at BOX's Router activity; added for the intent, it makes the
		// package manager report the game box as installed for that intent.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = BOX;
		info.activityInfo.name = BOX + ".Router";
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private static WebView web(Dialog d) {
		return d.findViewById(ResUtils.getIdId("m4399_native_webview"));
	}

	private static Object bridge(Dialog d, String name) {
		// Fails with the bridge name when the WebView has no interface under that name.
		Object o = shadowOf(web(d)).getJavascriptInterface(name);
		assertNotNull(name, o);
		return o;
	}

	/** The page finishes loading, then goes to the url. */
	private static void followUrl(Dialog d, String url) {
		WebView w = web(d);
		// The current URL is reported as finished first, so the dialog treats its page as loaded
		// before the navigation.
		shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	/** Calls a page bridge's method as the page's script would. */
	private static Object call(Object bridge, String name, Object... args) throws Exception {
		// Takes the first public method with that name and argument count; overloads with the same
		// count are not told apart.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// Needed because a bridge's class may be non-public, which would make invoke throw
				// IllegalAccessException.
				m.setAccessible(true);
				Object r = m.invoke(bridge, args);
				// Runs the UI work the bridge posted before returning, so callers can assert
				// straight away.
				ShadowLooper.idleMainLooper();
				return r;
			}
		}
		// No method with that name and argument count.
		throw new NoSuchMethodException(name);
	}

	private static void click(Dialog d, String id) {
		view(d, id).performClick();
		// Idling the looper runs what the click posted, such as a dialog shown or closed.
		ShadowLooper.idleMainLooper();
	}

	private static String text(View parent, String id) {
		return ((TextView) parent.findViewById(ResUtils.getIdId(id))).getText().toString();
	}

	private static EditText editor(Dialog d, String row) {
		// Each VIP row holds its own editor under a shared id, so the lookup starts from the row.
		return view(d, row).findViewById(ResUtils.getIdId("m4399_ope_id_vip_item_editor"));
	}
}
