/*
 * Runs the facade's init against a local platform server and checks what it leaves behind. A
 * successful config answer is split into the game config, game info and pay config. The game
 * config and game info are kept in SdkContext and the pay config goes to RechargeManager. A config
 * error is passed to the game's finish callback with its code and message. Init also installs
 * crash logging, so an uncaught exception on any thread ends up in the crash log under the SDK's
 * main folder.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.AccountTest;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.stub.PlatformServer;

/**
 * The init call from the facade against the stand-in server: the config answer kept in SdkContext and handed
 * on, or the server's error reported to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateCenterTest {
	private PlatformServer.State st;
	/**
	 * Each finish callback adds the success flag, code and message.
	 */
	private final List<Object[]> finished = new ArrayList<>();

	@Before
	public void setUp() {
		PlatformServer server = PlatformServer.start();
		// Clears the configs and error settings left by the previous test.
		server.reset();
		st = server.state;
	}

	private void init() throws InterruptedException {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		OperateCenter.getInstance().init(game, new OperateCenterConfig.Builder().setGameKey("g7").setDebugEnabled(true).build(),
				new OperateCenter.OnInitGloabListener() {
					public void onInitFinished(boolean success, int code, String message) {
						finished.add(new Object[]{success, code, message});
					}

					public void onUserAccountLogout(boolean fromGame) {
					}

					public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
					}
				});
		AccountTest.await(() -> !finished.isEmpty());
		// Init must call back exactly once.
		assertEquals(1, finished.size());
	}

	@Test
	public void initKeepsTheConfigAnswerAndHandsThePayConfigOn() throws Exception {
		// The operate section fills the config, the popwindow section fills the game info, and the
		// pay section goes to the recharge side.
		st.gameConfigs.put("", new JSONObject()
				.put("operate_config", new JSONObject().put("game_name", "Star Miner").put("game_union", "u-77").put("customer_tel", "400-1"))
				.put("popwindow_config", new JSONObject().put("game_box_id", 9123).put("game_forums_id", 44))
				.put("pay_config", new JSONObject().put("pay_order_lifetime", 12)));
		init();

		assertTrue((Boolean) finished.get(0)[0]);
		SdkContext sdk = SdkContext.getInstance();
		assertTrue(sdk.isInitialized());
		assertEquals("Star Miner", sdk.getConfig().gameName);
		assertEquals("u-77", sdk.getConfig().gameUnion);
		assertEquals("400-1", sdk.getConfig().customerTel);
		assertEquals(9123, sdk.getGameInfo().gameId);
		assertEquals(44, sdk.getGameInfo().forumsId);
		// The pay config was handed on to RechargeManager, not just kept in SdkContext.
		assertNotNull(RechargeManager.getInstance().getConfig());
		assertEquals(12, RechargeManager.getInstance().getConfig().orderLifetime);
	}

	@Test
	public void anUncaughtExceptionAfterInitIsWrittenToTheCrashLog() throws Exception {
		init();
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash after init");
		});
		crash.start();
		// Joining waits for the thread to die, after its uncaught-exception handler has written
		// the log.
		crash.join();
		assertTrue(FileUtil.read(OperateSdk.getOptions().getMainDir() + "/crash/crash.log").contains("crash after init"));
	}

	@Test
	public void initReportsTheServersErrorToTheGame() throws Exception {
		// Makes the server refuse the config request with this code.
		st.configError = 503;
		init();

		assertFalse((Boolean) finished.get(0)[0]);
		assertEquals(503, finished.get(0)[1]);
		// The message is built from the server's error code.
		assertEquals("config error 503", finished.get(0)[2]);
	}
}
