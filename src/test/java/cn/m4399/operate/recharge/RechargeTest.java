/*
 * Drives each recharge end to end through OperateCenter against a PlatformServer whose state the
 * tests seed and read: accounts, balances, coupons, orders and flags in misc. setUp seeds two
 * accounts and a pay config, initialises the facade and logs in as payer. Each test then calls
 * recharge, which returns the RechargeActivity the facade starts, or null when the listener
 * answers before any page. The listener's answer is kept in finished as "success code message", so
 * tests match on prefixes such as "true 0 " or "false 5 ". Every wait goes through await, which
 * keeps the main looper turning while server calls finish on other threads. tearDown cancels the
 * recharge and clears the user and shown dialogs so no test sees another's.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountTest;
import cn.m4399.operate.anti.AgaDialog;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.stub.AntiEndpoints;
import cn.m4399.stub.PayEndpoints;
import cn.m4399.stub.PlatformServer;

/**
 * Recharges from the facade to the game's listener against the stand-in server: from the balance, through a
 * web channel that stays unpaid until the test marks the order paid, and the order checks on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	/**
	 * Two seeded accounts: UID pays in most tests, and OTHER is logged into after a logout in
	 * rechargeFromBalance.
	 */
	static final String UID = "2001", OTHER = "2002";

	PlatformServer server;
	FragmentActivity game;
	/**
	 * The game's recharge listener answer as "success code message"; it is null until the listener
	 * fires and is cleared by recharge.
	 */
	final AtomicReference<String> finished = new AtomicReference<>();
	/**
	 * Controller of the last pay page, kept so a test can pause it like a user leaving the game.
	 */
	ActivityController<RechargeActivity> page;

	@Before
	public void setUp() throws Exception {
		server = PlatformServer.start();
		// reset runs before seeding so that state from an earlier test does not leak into the
		// counts and balances the tests assert.
		server.reset();
		// Both accounts use password pw, which login sends in its callback url.
		server.state.accounts.put(UID, new JSONObject().put("uid", UID).put("username", "payer").put("password", "pw")
			.put("nick", "payer").put("id_card", "110101198001010010"));
		server.state.accounts.put(OTHER, new JSONObject().put("uid", OTHER).put("username", "other").put("password", "pw")
			.put("nick", "other").put("id_card", "110101198001010010"));
		// Two pay channels: '0' (Balance) and '126' (Web, order 2); the tests that use the web
		// channel click the chip group's second child.
		server.state.gameConfigs.put("", new JSONObject("{pay_config: {currency: {name: 'gems', rate: 10},"
			+ " pay_channels: {'0': {name: 'Balance', order: 1}, '126': {name: 'Web', order: 2, retry: 2}}}}"));
		game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final AtomicReference<Boolean> inited = new AtomicReference<>();
		// Only the init result matters here, so the logout and switch callbacks are left empty.
		OperateCenter.getInstance().init(game, new OperateCenterConfig.Builder().setGameKey("g1").setDebugEnabled(true)
			.build(), new OperateCenter.OnInitGloabListener() {
			public void onInitFinished(boolean success, int code, String message) {
				inited.set(success);
			}

			public void onUserAccountLogout(boolean fromGame) {
			}

			public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
			}
		});
		// init answers asynchronously, so login must wait for it.
		await(() -> inited.get() != null);
		login("payer");
	}

	@After
	public void tearDown() {
		// Cancelling the recharge and clearing the user reset singletons shared across tests;
		// ShadowDialog.reset empties the dialog list so getLatestDialog cannot return a dialog
		// from an earlier test.
		RechargeManager.getInstance().cancel();
		SdkContext.getInstance().clearUser();
		ShadowDialog.reset();
	}

	/**
	 * Polls done for up to 20 seconds and fails with "timed out" after that. Each pass runs
	 * main-looper tasks due within 200 ms and sleeps 10 ms, so work on other threads and the
	 * callbacks it posts can both progress.
	 */
	static void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	/** Logs in through the facade, playing the login page's part. */
	void login(String username) throws Exception {
		final AtomicReference<OperationResult<AccountData>> got = new AtomicReference<>();
		// login opens a web login page. Feeding its WebViewClient the oauth callback url with
		// username and password completes the login as the page would, and the result arrives
		// through got.
		OperateCenter.getInstance().login(game, got::set);
		WebView web = AccountTest.startedPage(game).findViewById(ResUtils.getIdId("m4399_native_webview"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
			"https://m.platform-api.example/openapi/oauth-callback.html?username=" + username + "&password=pw");
		await(() -> got.get() != null);
		// If the login failed, its message becomes the assertion message.
		assertTrue(got.get().getMessage(), got.get().isSuccess());
	}

	/** The game asks for a recharge; returns the pay page once it shows. */
	RechargeActivity recharge(int money, String mark) throws Exception {
		// Cleared first so the wait below cannot end on the previous recharge's answer.
		finished.set(null);
		OperateCenter.getInstance().recharge(game, new Order(money, mark).setCommodity("Pack " + money),
			(success, code, message) -> finished.set(success + " " + code + " " + message));
		// Either the listener answers at once, as when the order is refused before any page, or
		// the facade starts the pay activity; the wait ends on whichever happens first.
		await(() -> finished.get() != null || shadowOf(game).peekNextStartedActivity() != null);
		if (finished.get() != null) return null;
		// The started intent is taken and run through a controller so the page goes through its
		// lifecycle; the controller is kept in page.
		page = Robolectric.buildActivity(RechargeActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		return page.get();
	}

	static void click(Activity a, String id) {
		a.findViewById(ResUtils.getIdId(id)).performClick();
		// Idling the main looper runs what the click posted before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search of the view tree for the first WebView; a leaf that is not one, or a tree
	 * without one, gives null.
	 */
	static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	/** Waits for the status page and closes it, as the user does; returns what the game's listener got. */
	String closeStatus(RechargeActivity pay) throws Exception {
		await(() -> pay.getCurrentFragment() instanceof PayStatusFragment);
		// Closing the status page is what makes the listener answer, so the wait comes after the
		// click.
		click(pay, "m4399_pay_status_tv_close");
		await(() -> finished.get() != null);
		return finished.get();
	}

	/**
	 * From the balance: a balance below the money is refused before any order; after a logout the next
	 * account's own balance pays, less its coupon, and the game hears success.
	 */
	@Test
	public void rechargeFromBalance() throws Exception {
		// The balance of 20 is below the 30 asked for, so confirming must not create an order.
		server.state.balances.put(UID, 20);
		RechargeActivity pay = recharge(30, "m1");
		click(pay, "m4399_pay_tv_confirm");
		assertEquals(0, server.state.orders.size());
		// Leaving the page without paying answers code 1 to the game.
		pay.finish();
		assertTrue(finished.get().startsWith("false 1 "));

		OperateCenter.getInstance().logout();
		// After the logout, OTHER logs in with a balance of 50 and one coupon with quota 5.
		server.state.balances.put(OTHER, 50);
		server.state.coupons.put(OTHER, new ArrayList<>(Collections.singletonList(new JSONObject().put("id", "c5")
			.put("quota", 5).put("status", 1))));
		login("other");
		pay = recharge(30, "m2");
		click(pay, "m4399_pay_tv_confirm");
		assertTrue(closeStatus(pay).startsWith("true 0 "));
		// The test picks no coupon, yet the charge is 30 less the coupon's 5, so 50 - 25 leaves
		// 25.
		assertEquals(25, (int) server.state.balances.get(OTHER));
	}

	/** Through the web channel: the order stays unpaid (pending, 2); once marked paid it is delivered. */
	@Test
	public void webChannelStaysUnpaidUntilMarkedPaid() throws Exception {
		final AtomicReference<OrderFinished> delivered = new AtomicReference<>();
		// Delivery is reported to this listener, apart from the recharge listener.
		OperateCenter.getInstance().setDeliveringGoodsListener(delivered::set);
		RechargeActivity pay = recharge(20, "m3");
		ViewGroup chips = pay.findViewById(ResUtils.getIdId("m4399_pay_chip_group"));
		// The second chip selects the web channel, whose confirm opens an HtmlDialog.
		chips.getChildAt(1).performClick();
		click(pay, "m4399_pay_tv_confirm");
		await(() -> ShadowDialog.getLatestDialog() instanceof HtmlDialog);
		// The confirm created exactly one order, so its id is the first key.
		String order = server.state.orders.keySet().iterator().next();
		// the pay page is left without paying: it goes to its display url
		WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
			"https://pay.example/sdk_pay_notify.php?ac=display&order=" + order);
		// the unpaid order's status page offers the order history, which lists it
		await(() -> pay.getCurrentFragment() instanceof PayStatusFragment);
		click(pay, "m4399_pay_tool_history");
		// The history list fills only after its request returns, so the wait also needs the
		// adapter to be set.
		await(() -> pay.getCurrentFragment() instanceof HistoryFragment
			&& pay.<ListView>findViewById(ResUtils.getIdId("m4399_pay_history_record_list")).getAdapter() != null);
		assertEquals(1, pay.<ListView>findViewById(ResUtils.getIdId("m4399_pay_history_record_list")).getAdapter().getCount());
		// Back returns from history to the status page that closeStatus waits for.
		pay.onBackPressed();
		// An unpaid order answers code 2, and nothing has been delivered yet.
		assertTrue(closeStatus(pay), finished.get().startsWith("false 2 "));
		assertEquals(null, delivered.get());

		// Only the server's record of the order changes here; the SDK picks up the change on its
		// own while await keeps the looper running, then delivers mark m3 with the order id as
		// payId.
		PayEndpoints.markPaid(server.state, order);
		await(() -> delivered.get() != null);
		assertEquals("m3", delivered.get().mark);
		assertEquals(order, delivered.get().payId);
		// The first history record carries the same order id.
		assertEquals(order, RechargeManager.getInstance().getOrderHistory().getRecords()[0].payId);
	}

	/** OrderValidator: a forbidden mark character, a second call while one runs. */
	@Test
	public void orderChecks() throws Exception {
		// A mark containing '#' is refused before any page, so recharge returns null; the answer
		// has code 5 and names the character, and no order reaches the server.
		assertEquals(null, recharge(10, "m#1"));
		assertTrue(finished.get(), finished.get().startsWith("false 5 ") && finished.get().contains("#"));
		assertEquals(0, server.state.orders.size());

		RechargeActivity pay = recharge(10, "m4");
		final AtomicReference<String> second = new AtomicReference<>();
		// A second recharge while m4's page is open is refused synchronously with code 5, since
		// the assertion just after runs without waiting; the first listener stays unanswered.
		OperateCenter.getInstance().recharge(game, new Order(10, "m5"), (s, code, m) -> second.set(s + " " + code));
		assertEquals("false 5", second.get());
		assertEquals(null, finished.get());
		pay.finish();
		// The open recharge still ends with code 1 once its page closes.
		assertTrue(finished.get().startsWith("false 1 "));
	}

	/** The stand-in asks for a captcha before the order: the user types it and the order goes through. */
	@Test
	public void captchaBeforeOrder() throws Exception {
		server.state.balances.put(UID, 10);
		// This misc flag, keyed by the uid, makes the server ask for a captcha before it creates
		// the order.
		server.state.misc.put(PayEndpoints.UNUSUAL + UID, true);
		RechargeActivity pay = recharge(10, "m6");
		click(pay, "m4399_pay_tv_confirm");
		// The dialog can show before its image loads, so the wait needs both before anything is
		// typed.
		await(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptcha && ShadowDialog.getLatestDialog()
			.<ImageView>findViewById(ResUtils.getIdId("m4399_pay_captcha_iv")).getDrawable() != null);
		Dialog captcha = ShadowDialog.getLatestDialog();
		((EditText) captcha.findViewById(ResUtils.getIdId("m4399_pay_captcha_edt"))).setText(PayEndpoints.shownCaptcha(server.state));
		captcha.findViewById(ResUtils.getIdId("m4399_id_tv_positive")).performClick();
		assertTrue(closeStatus(pay).startsWith("true 0 "));
		// The balance of 10 pays the 10 in full, leaving 0.
		assertEquals(0, (int) server.state.balances.get(UID));
	}

	/** The stand-in stops the order for the account's real name: the anti-addiction dialog shows, the order fails. */
	@Test
	public void antiAddictionStopsOrder() throws Exception {
		// AGA turns on the server's anti-addiction check, and NONE gives UID no real name, so the
		// order is stopped.
		server.state.misc.put(PayEndpoints.AGA, true);
		server.state.realName.put(UID, AntiEndpoints.NONE);
		RechargeActivity pay = recharge(10, "m7");
		((ViewGroup) pay.findViewById(ResUtils.getIdId("m4399_pay_chip_group"))).getChildAt(1).performClick();
		click(pay, "m4399_pay_tv_confirm");
		await(() -> ShadowDialog.getLatestDialog() instanceof AgaDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The status page reports code 3 with the anti-addiction failure text.
		assertEquals("false 3 " + ResUtils.getString("m4399_pay_status_failed_details_aga"), closeStatus(pay));
		assertEquals(0, server.state.orders.size());
	}

	/** The outside pay app is not installed: the order ends on the status page with that failure. */
	@Test
	public void payAppNotInstalled() throws Exception {
		// The config is replaced so channel '54' is the only channel and confirm needs no chip
		// click.
		RechargeManager.getInstance().setConfig(new JSONObject("{currency: {name: 'gems', rate: 10},"
			+ " pay_channels: {'54': {name: 'App', order: 1}}}"));
		RechargeActivity pay = recharge(10, "m8");
		// With activity checking on, Robolectric makes startActivity throw for an intent that no
		// activity resolves, as on a device without the pay app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(pay, "m4399_pay_tv_confirm");
		assertEquals("false 3 " + ResUtils.getString("m4399_pay_impl_app_not_installed"), closeStatus(pay));
	}

	/** The user leaves the game while the web channel's page is open: the loading under it ends with the status. */
	@Test
	public void loadingEndsWhileAway() throws Exception {
		RechargeActivity pay = recharge(20, "m9");
		((ViewGroup) pay.findViewById(ResUtils.getIdId("m4399_pay_chip_group"))).getChildAt(1).performClick();
		click(pay, "m4399_pay_tv_confirm");
		await(() -> ShadowDialog.getLatestDialog() instanceof HtmlDialog);
		WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		Dialog loading = null;
		// The last ProgressDialog shown is the loading kept under the web page.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) loading = d;
		// Pausing the pay page before the web page reports back plays the user being away.
		page.pause();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example/sdk_pay_notify.php?ac=display");
		await(() -> pay.getCurrentFragment() instanceof PayStatusFragment);
		// The loading must be dismissed even though its page was paused when the status arrived.
		assertTrue(shadowOf(loading).hasBeenDismissed());
	}

	/** The captcha check gets an answer that is no JSON: the dialog says so and shows a new captcha. */
	@Test
	public void captchaCheckUnreadable() throws Exception {
		server.state.balances.put(UID, 10);
		server.state.misc.put(PayEndpoints.UNUSUAL + UID, true);
		// The original handler is kept so it can serve the other calls and be put back.
		PlatformServer.Endpoint notify = server.route("/sdk_pay_notify.php");
		// Only the captcha check (ac=checkcap) answers the plain text "busy"; every other call
		// goes to the original handler.
		server.route("/sdk_pay_notify.php", r -> "checkcap".equals(r.param("ac")) ? "busy" : notify.handle(r));
		// The finally restores the route so later tests get the usual captcha check.
		try {
			RechargeActivity pay = recharge(10, "m10");
			click(pay, "m4399_pay_tv_confirm");
			await(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptcha && ShadowDialog.getLatestDialog()
				.<ImageView>findViewById(ResUtils.getIdId("m4399_pay_captcha_iv")).getDrawable() != null);
			Dialog captcha = ShadowDialog.getLatestDialog();
			((EditText) captcha.findViewById(ResUtils.getIdId("m4399_pay_captcha_edt"))).setText("abcd");
			captcha.findViewById(ResUtils.getIdId("m4399_id_tv_positive")).performClick();
			TextView message = captcha.findViewById(ResUtils.getIdId("m4399_pay_captcha_message"));
			// The unreadable answer is shown as the network error message.
			await(() -> message.getText().toString().equals(ResUtils.getString("m4399_pay_captcha_error_network")));
			assertTrue(captcha.isShowing());
		} finally {
			server.route("/sdk_pay_notify.php", notify);
		}
	}

	/** The user sets the chosen coupon aside: the entry still offers it, and choosing it again pays less. */
	@Test
	public void couponChosenAgain() throws Exception {
		server.state.balances.put(UID, 30);
		server.state.coupons.put(UID, new ArrayList<>(Collections.singletonList(new JSONObject().put("id", "c5")
			.put("name", "Five off").put("quota", 5).put("status", 1))));
		RechargeActivity pay = recharge(30, "m11");
		View entry = pay.findViewById(ResUtils.getIdId("m4399_pay_coupon_entry"));
		// Each pass opens the coupon dialog from the entry and clicks one row, row 0 first and
		// then row 1; the entry must be enabled before each click.
		for (int row : new int[]{0, 1}) {
			assertTrue(entry.isEnabled());
			entry.performClick();
			// The dialog's list is the first child of its content view.
			ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			list.performItemClick(null, row, row);
		}
		click(pay, "m4399_pay_tv_confirm");
		assertTrue(closeStatus(pay).startsWith("true 0 "));
		// The balance of 30 pays 30 less the 5 coupon, leaving 5.
		assertEquals(5, (int) server.state.balances.get(UID));
	}
}
