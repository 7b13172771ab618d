package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.support.network.NetworkInitializer;
import cn.m4399.stub.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameConfigRequesterTest {
	private PlatformServer server;
	private Activity activity;
	private final AtomicReference<OperationResult<ConfigResponse>> answer = new AtomicReference<>();
	private final ResultCallback<ConfigResponse> callback = new ResultCallback<ConfigResponse>() {
		@Override
		public void onResult(OperationResult<ConfigResponse> result) {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			answer.set(result);
		}
	};

	@Before
	public void setUp() {
		server = PlatformServer.start();
		server.reset();
		OperateSdk.init(new OperateSdk.SdkOptions(RuntimeEnvironment.getApplication()).setIgnoreSslError(true));
		// an earlier test in this JVM may have started the SDK without it
		OperateSdk.getOptions().setIgnoreSslError(true);
		NetworkInitializer.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void requestConfigParsesServedConfig() throws Exception {
		server.state.gameConfigs.put("", new JSONObject("{operate_config: {game_name: 'Demo', game_ping_threshold: '30;80'},"
				+ " common_config: {sdk_config_ad: {secret: 's3'}}, pay_config: {pay_order_lifetime: 12}}"));
		GameConfigRequester requester = new GameConfigRequester();
		requester.requestConfig(activity, callback);
		OperationResult<ConfigResponse> result = await(answer);

		assertTrue(result.isSuccess());
		ConfigResponse config = result.getData();
		assertSame(config, requester.config);
		assertEquals("Demo", config.getOperateConfig().gameName);
		assertEquals(80, config.getOperateConfig().pingThresholdMax);
		assertTrue(config.getPopwindowConfig().gameAssistEnabled);
		assertEquals("{s3}", config.getCommonConfig().secret);
		assertEquals(12, new PayConfig(config.getPayConfig()).orderLifetime);
	}

	@Test
	public void serverErrorIsPassedOnWithoutDialog() {
		server.state.configError = 403;
		new GameConfigRequester().requestConfig(activity, callback);
		OperationResult<ConfigResponse> result = await(answer);

		assertFalse(result.isSuccess());
		assertEquals(403, result.getCode());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void networkFailureOffersRetryAndCancel() {
		PlatformServer.stop();
		new GameConfigRequester().requestConfig(activity, callback);
		Dialog dialog = awaitDialog(null);
		assertNull(answer.get());

		// Retry with the server back: the new request succeeds.
		server = PlatformServer.start();
		click(dialog, "m4399_id_tv_positive");
		assertTrue(await(answer).isSuccess());

		// Cancel hands the network error on.
		answer.set(null);
		PlatformServer.stop();
		new GameConfigRequester().requestConfig(activity, callback);
		click(awaitDialog(dialog), "m4399_id_tv_negative");
		ShadowLooper.idleMainLooper();
		assertTrue(answer.get().isNetworkError());
		assertFalse(answer.get().isSuccess());
	}

	private void click(Dialog dialog, String id) {
		dialog.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
		assertFalse(dialog.isShowing());
	}

	private static Dialog awaitDialog(Dialog previous) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != previous && d.isShowing()) return d;
			sleep();
		}
		throw new AssertionError("no dialog");
	}

	static <T> T await(AtomicReference<T> ref) {
		long end = System.currentTimeMillis() + 20000;
		while (ref.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			sleep();
		}
		assertNotNull(ref.get());
		return ref.get();
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
