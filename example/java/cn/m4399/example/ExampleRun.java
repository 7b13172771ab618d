/*
 * Drives the example game inside a JVM test. It starts the local platform server with one account,
 * creates GameActivity, and then runs the main looper until the game sets done or 30 seconds pass.
 * The first activity the SDK starts is taken as the login page. The test opens that page and hands
 * its web client the callback URL that a player's sign-in would produce, which lets GameActivity's
 * login chain go on.
 */
package cn.m4399.example;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.stub.PlatformServer;

/**
 * Starts the example under Robolectric (the Android host here) against the platform server's
 * stand-in, and plays the player's part on the login page: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		PlatformServer server = PlatformServer.start();
		// This account's username and password match the ones the callback URL sends below, so the
		// login can succeed.
		server.state.accounts.put("1001", new JSONObject().put("uid", "1001").put("username", "player1").put("password", "secret").put("nick", "Player One"));
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		Intent page = null;
		long end = System.currentTimeMillis() + 30_000;
		while (!game.done && System.currentTimeMillis() < end) {
			// Idling runs the main-thread work that is queued, such as SDK callbacks; without it
			// nothing posted to the main looper would run.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent started = Shadows.shadowOf(game).getNextStartedActivity();
			// Checking page == null means the login page is driven only once, even if the SDK
			// starts more activities later.
			if (started != null && page == null) {
				page = started;
				GameActivity.print("SDK config kept", "game=" + SdkContext.getInstance().getConfig().gameName
						+ ", user centre=" + SdkContext.getInstance().getConfigResponse().getPopwindowConfig().userCenterUrl);
				OperateActivity login = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
				WebView web = login.findViewById(ResUtils.getIdId("m4399_native_webview"));
				GameActivity.print("login page opened", "the player types player1 / secret");
				Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
						"https://m.platform-api.example/openapi/oauth-callback.html?username=player1&password=secret");
			}
			// The short pause gives background work, such as network calls to the server, time to
			// progress between looper runs.
			Thread.sleep(20);
		}
		PlatformServer.stop();
	}
}
