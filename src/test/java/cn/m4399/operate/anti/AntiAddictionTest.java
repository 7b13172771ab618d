package cn.m4399.operate.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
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
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.AgaEntity;
import cn.m4399.operate.DualPopupEntity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PopupEntity;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.recharge.order.post.AddictionModel;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.stub.AntiEndpoints;
import cn.m4399.stub.PlatformServer;

/**
 * Anti-addiction checks from a login through the facade against the stand-in server, with an adult, a minor and
 * an account without a real name.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
	static final String ADULT = "1001", MINOR = "1002", NEWBIE = "1003";
	static final String ADULT_ID = "110101198001010010", MINOR_ID = "110101201506010029", WRONG_ID = "110101199002020038",
			OTHER_ADULT_ID = "110101199002020039";

	PlatformServer server;
	ActivityController<FragmentActivity> game;
	FragmentActivity activity;
	final AtomicReference<String> logout = new AtomicReference<>();
	final AtomicReference<User> switched = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		server.reset();
		account(ADULT, "adult", ADULT_ID);
		account(MINOR, "minor", MINOR_ID);
		account(NEWBIE, "newbie", "");
		server.state.gameConfigs.put("", new JSONObject("{common_config: {sdk_config_ad: {secret: 'k1', default_interval: 60},"
				+ " sdk_config_health: {fail_times: 2, config: {title: 'Connection', content: 'Heartbeat failed',"
				+ " buttons: [{func: 'retry', name: 'Retry'}, {func: 'kill_process', name: 'Quit'}]}}}}"));
		game = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = game.get();
		final AtomicReference<Boolean> inited = new AtomicReference<>();
		OperateCenter.getInstance().init(activity, new OperateCenterConfig.Builder().setGameKey("g1")
				.setDebugEnabled(true).build(), new OperateCenter.OnInitGloabListener() {
			public void onInitFinished(boolean success, int code, String message) {
				inited.set(success);
			}

			public void onUserAccountLogout(boolean fromGame) {
				logout.set("logout " + fromGame);
			}

			public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
				switched.set(user);
			}
		});
		await(() -> inited.get() != null);
		assertTrue(inited.get());
	}

	@After
	public void tearDown() {
		SdkContext.getInstance().getAntiController().stopAll();
		ShadowDialog.reset();
	}

	void account(String uid, String name, String id) throws Exception {
		server.state.accounts.put(uid, new JSONObject().put("uid", uid).put("username", name).put("password", "pw")
				.put("nick", name).put("id_card", id));
	}

	int misc(String key, String uid) {
		Object v = server.state.misc.get(key + uid);
		return v == null ? 0 : ((Number) v).intValue();
	}

	static void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); // the main looper's clock goes with the real one
			Thread.sleep(10);
		}
	}

	/** Lets the watch run for the given seconds, in its 5 s steps, waiting for requests it starts. */
	static void play(int seconds) throws Exception {
		for (int i = 0; i < seconds; i += 5) {
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Logs in through the facade, playing the login page's part, and waits for the first heartbeat's answer. */
	AccountData login(String username) throws Exception {
		final AtomicReference<OperationResult<AccountData>> result = new AtomicReference<>();
		OperateCenter.getInstance().login(activity, r -> result.set(r));
		loginPage(username);
		await(() -> result.get() != null);
		assertTrue(result.get().getMessage(), result.get().isSuccess());
		game.pause().resume(); // the game is back on top of the login page
		await(() -> server.state.misc.containsKey(AntiEndpoints.SESSION + result.get().getData().uid));
		return result.get().getData();
	}

	/** Runs the action and waits for a dialog of the type other than the one showing before. */
	static Dialog showNew(Class<?> type, Runnable action) throws Exception {
		Dialog before = shown();
		action.run();
		await(() -> shown() != before && type.isInstance(shown()) && shown().isShowing());
		return shown();
	}

	/** Plays the login page's part: the page goes to the OAuth callback with the user's name and password. */
	void loginPage(String username) throws Exception {
		Activity host = Robolectric.buildActivity(OperateActivity.class, startedPage()).setup().get();
		WebView web = host.findViewById(ResUtils.getIdId("m4399_native_webview"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://m.platform-api.example/openapi/oauth-callback.html?username=" + username + "&password=pw");
	}

	Intent startedPage() throws Exception {
		final AtomicReference<Intent> page = new AtomicReference<>();
		await(() -> page.get() != null || page.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && page.get() != null);
		return page.get();
	}

	static Dialog shown() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog d, String id) {
		d.findViewById(ResUtils.getIdId(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Dialog d, String id) {
		return ((TextView) d.findViewById(ResUtils.getIdId(id))).getText().toString();
	}

	OperationResult<ActionStatus> heartbeat(boolean force) throws Exception {
		final AtomicReference<OperationResult<ActionStatus>> r = new AtomicReference<>();
		AntiAddictionManager anti = SdkContext.getInstance().getAntiController();
		if (force) anti.forceHeartbeat(activity, SdkContext.getInstance().getAccount(), true, r::set);
		else anti.requestHeartbeat(activity, SdkContext.getInstance().getAccount(), false, r::set);
		await(() -> r.get() != null);
		return r.get();
	}

	/** The watch counts after login, heartbeats when the interval passes, reports stored time, checks signs. */
	@Test
	public void watchAndHeartbeat() throws Exception {
		// time counted in an earlier run that never reached the server
		activity.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE).edit().putInt(ADULT, 30).commit();
		login("adult");
		await(() -> misc(AntiEndpoints.PLAYED, ADULT) == 30);

		play(60);
		await(() -> misc(AntiEndpoints.SESSION, ADULT) == 61);
		assertEquals(200, heartbeat(false).getCode());

		// the server now signs with another secret: the answer is refused with code 3
		server.state.gameConfigs.get("").getJSONObject("common_config").getJSONObject("sdk_config_ad").put("secret", "k2");
		assertEquals(3, heartbeat(false).getCode());
		assertFalse(shown() instanceof ConfirmDialog && shown().isShowing());
		// the second failure in a row (fail_times 2) shows the health dialog
		play(60);
		await(() -> shown() instanceof ConfirmDialog && shown().isShowing());
		Dialog health = shown();
		assertEquals("Heartbeat failed", text(health, "m4399_id_tv_message"));
		click(health, "m4399_id_tv_positive"); // retry: refused again, the dialog comes back
		await(() -> shown() != health && shown() instanceof ConfirmDialog && shown().isShowing());
		assertFalse(health.isShowing());
		click(shown(), "m4399_id_tv_negative"); // kill_process
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Real-name popups: 201 for an account without a real name, new_popups, pop_back and wssfxx. */
	@Test
	public void popupsForAccountWithoutRealName() throws Exception {
		login("newbie");
		await(() -> shown() instanceof RealNameAuthDialog && shown().isShowing());
		RealNameAuthDialog auth = (RealNameAuthDialog) shown();
		click(auth, "m4399_ope_id_iv_close"); // new_popups -> the visitor tip
		assertTrue(shown() instanceof AntiTipDialog);
		AntiTipDialog tip = (AntiTipDialog) shown();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(auth.isShowing());
		click(tip, "m4399_id_tv_negative"); // pop_back
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(tip.isShowing());
		assertTrue(auth.isShowing());
		click(auth, "m4399_ope_id_iv_close");
		Dialog tip2 = shown();
		click(tip2, "m4399_id_tv_positive"); // wssfxx -> label-index -> a new real-name form
		await(() -> shown() instanceof RealNameAuthDialog && shown() != auth);
		Dialog form = shown();
		((EditText) form.findViewById(ResUtils.getIdId("m4399_ope_id_edt_name"))).setText("Zhang San");
		((EditText) form.findViewById(ResUtils.getIdId("m4399_ope_id_edt_identify"))).setText(OTHER_ADULT_ID);
		click(form, "m4399_ope_id_tv_commit");
		await(() -> !form.isShowing()); // verified: the tip and the popup behind it close too
		assertFalse(tip2.isShowing() || auth.isShowing());
	}

	/** A minor's time: 201 bubble, 402, 202 countdown, 203, 100, exit_popup, 202 forced, exit_game. */
	@Test
	public void popupsForMinor() throws Exception {
		String state = login("minor").state;
		AntiAddictionManager anti = SdkContext.getInstance().getAntiController();
		assertEquals(201, heartbeat(false).getCode());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		await(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing()); // the bubble: time left
		// 402: the server dropped the session's token, a forced heartbeat carries the old one
		server.state.misc.remove(AntiEndpoints.TOKEN + MINOR);
		assertEquals(402, heartbeat(true).getCode());
		// 20 s left: 202 starts the countdown; 203 (the limit raised) stops it before its dialog
		limit(20);
		assertEquals(202, heartbeat(false).getCode());
		play(10);
		server.state.misc.put(AntiEndpoints.LIMIT + MINOR, 7200);
		assertEquals(203, heartbeat(false).getCode());
		play(15);
		assertFalse(shown() instanceof AgaDialog);
		// 100: the game turns anti-addiction off; the watch resets
		server.state.gameConfigs.get("").getJSONObject("common_config").put("anti_off", 1);
		assertEquals(100, heartbeat(false).getCode());
		assertEquals(-1, anti.getDuration());
		server.state.gameConfigs.get("").getJSONObject("common_config").remove("anti_off");
		// a new countdown runs to its end and shows its dialog; exit_popup asks again and closes it
		limit(20);
		assertEquals(202, heartbeat(false).getCode());
		play(25);
		await(() -> shown() instanceof AgaDialog && shown().isShowing());
		AgaDialog dialog = (AgaDialog) shown();
		assertEquals("exit popup", text(dialog, "m4399_id_tv_negative"));
		click(dialog, "m4399_id_tv_negative");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		await(() -> !dialog.isShowing());
		// its answer (202) logs the account out
		await(() -> "logout true".equals(logout.get()));
		assertFalse(SdkContext.getInstance().getAccountData().isValid());
		await(() -> !server.state.sessions.containsKey(state));
		// logged in again, the time is used up: 202 forces its dialog; exit_game logs out and stops the watch
		login("minor");
		limit(0);
		assertEquals(202, heartbeat(false).getCode());
		await(() -> shown() != dialog && shown() instanceof AgaDialog && shown().isShowing());
		Dialog forced = shown();
		click(forced, "m4399_id_tv_positive");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(forced.isShowing());
		assertEquals(-1, anti.getDuration());
	}

	void limit(int left) {
		server.state.misc.put(AntiEndpoints.LIMIT + MINOR, misc(AntiEndpoints.PLAYED, MINOR) + misc(AntiEndpoints.SESSION, MINOR) + left);
	}

	/** Manual check while under review; a wrong ID number, then a right one. */
	@Test
	public void realNameVerification() throws Exception {
		login("newbie");
		// under review: the heartbeat's loading dialog leads to the manual check, and so does a payment's
		// AgaDialog asking for the real name
		server.state.realName.put(NEWBIE, AntiEndpoints.REVIEW);
		heartbeat(false);
		await(() -> shown() instanceof LoadingDialog);
		await(() -> shown() instanceof ManualCheckDialog);
		AddictionModel model = new AddictionModel();
		model.button1Content = "Cancel";
		model.button2Content = "Verify";
		model.tips = "";
		AgaDialog aga = new AgaDialog(activity, model, "Verify first", null, null);
		aga.show();
		showNew(ManualCheckDialog.class, () -> AntiAuthLauncher.showAuthFlow(activity, aga, r -> { }));

		server.state.realName.remove(NEWBIE);
		RealNameAuthDialog dialog = (RealNameAuthDialog) showNew(RealNameAuthDialog.class,
				() -> AntiAuthLauncher.showRealNameAuth(activity));
		((EditText) dialog.findViewById(ResUtils.getIdId("m4399_ope_id_edt_name"))).setText("Zhang San");
		((EditText) dialog.findViewById(ResUtils.getIdId("m4399_ope_id_edt_identify"))).setText(WRONG_ID);
		click(dialog, "m4399_ope_id_tv_commit");
		await(() -> text(dialog, "m4399_ope_id_atv_warn_tip").contains("check character"));
		((EditText) dialog.findViewById(ResUtils.getIdId("m4399_ope_id_edt_identify"))).setText(OTHER_ADULT_ID);
		click(dialog, "m4399_ope_id_tv_commit");
		await(() -> Integer.valueOf(AntiEndpoints.ADULT).equals(server.state.realName.get(NEWBIE)));
		await(() -> !dialog.isShowing()); // the heartbeat answered 200, which logs the account out
		await(() -> "logout true".equals(logout.get()));
	}

	/** A minor whose login says verified: no check request, the under-age notice. */
	@Test
	public void underAgeNotice() throws Exception {
		login("minor");
		RealNameAuthDialog second = (RealNameAuthDialog) showNew(RealNameAuthDialog.class,
				() -> AntiAuthLauncher.showRealNameAuth(activity));
		((EditText) second.findViewById(ResUtils.getIdId("m4399_ope_id_edt_name"))).setText("Li Si");
		((EditText) second.findViewById(ResUtils.getIdId("m4399_ope_id_edt_identify"))).setText(MINOR_ID);
		click(second, "m4399_ope_id_tv_commit");
		await(() -> shown() instanceof UnderAgeDialog);
		assertTrue(text(shown(), "m4399_ope_id_atv_content").contains("60 minutes"));
	}

	/**
	 * The forum page that a dialog's detail link opens hands the account to the page's operateSDK object,
	 * and not once the page has gone to another host; the dialog's switch_account logs another account in.
	 */
	@Test
	public void bbsBridge() throws Exception {
		AccountData account = login("minor");
		server.state.misc.put(AntiEndpoints.LIMIT + MINOR, 0);
		heartbeat(false);
		await(() -> shown() instanceof AgaDialog && shown().isShowing());
		click(shown(), "m4399_ope_id_ll_detail");
		Activity host = Robolectric.buildActivity(OperateActivity.class, startedPage()).setup().get();
		WebView web = host.findViewById(ResUtils.getIdId("m4399_native_webview"));
		Object bridge = shadowOf(web).getJavascriptInterface("operateSDK");
		Method getUser = bridge.getClass().getMethod("getUser");
		getUser.setAccessible(true);
		JSONObject user = new JSONObject((String) getUser.invoke(bridge));
		assertEquals(account.uid, user.getString("uid"));
		assertEquals(account.accessToken, user.getString("accessToken"));
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://bbs.other.example/thread", null); // a link off the page
		assertEquals("", getUser.invoke(bridge));

		Dialog forced = shown();
		click(forced, "m4399_id_tv_negative"); // switch_account
		loginPage("adult");
		await(() -> switched.get() != null);
		assertEquals(ADULT, switched.get().getUid());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(forced.isShowing());
	}

	/** pop_back on a dialog with none behind it (an age-rating dialog) closes that dialog. */
	@Test
	public void popBackWithNothingBehind() throws Exception {
		AntiPopupManager popups = new AntiPopupManager(SdkContext.getInstance().getAntiController());
		popups.showDialogInUI(activity, new AgaEntity().parse(new JSONObject("{title: 'Play time', text: 'Rest a while',"
				+ " positive: {type: 'exit_game', label: 'Exit'}, negative: {type: 'pop_back', label: 'Back'}}")), new HashMap<>());
		Dialog aga = shown();
		click(aga, "m4399_id_tv_negative");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(aga.isShowing());
	}

	/** A popup chains to a manual check, whose pop_back shows the popup again; the popup's button closes it. */
	@Test
	public void popupShownAgainClosesOnItsButton() throws Exception {
		AntiPopupManager popups = new AntiPopupManager(SdkContext.getInstance().getAntiController());
		Map<String, Object> map = new HashMap<>();
		map.put("check", new DualPopupEntity().parse(new JSONObject("{title: 'Manual check', primary: {type: 'pop_back'}}")));
		popups.showPopupInUI(activity, new PopupEntity().parse(new JSONObject("{title: 'Real name',"
				+ " primary: {type: 'new_popups', next_key: 'check'}}")), map, null);
		Dialog auth = shown();
		Dialog check = showNew(ManualCheckDialog.class, () -> click(auth, "m4399_ope_id_iv_close")); // new_popups
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		click(check, "m4399_ope_id_iv_close"); // pop_back
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(auth.isShowing());
		click(auth, "m4399_ope_id_iv_close");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(auth.isShowing());
	}

	/** The manual check's link to a page of another host that names the feedback page opens as given. */
	@Test
	public void manualCheckLinkElsewhere() throws Exception {
		String link = "https://help.other.example/faq?back=https://my.sdk-portal.example/feedback/";
		ManualCheckDialog check = new ManualCheckDialog(activity, new DualPopupEntity().parse(
				new JSONObject().put("contact", new JSONObject().put("text", "Help").put("url", link))));
		check.show();
		click(check, "m4399_ope_id_atv_link");
		assertEquals(link, startedPage().getBundleExtra("AbsActivity.KEY_ARGUMENTS").getString(HtmlFragment.KEY_ENTRY_URL));
	}
}
