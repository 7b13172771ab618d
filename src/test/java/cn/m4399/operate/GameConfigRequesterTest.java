/*
 * When the config request of init cannot reach the server, init shows a dialog instead of calling
 * back. Retry sends the request again and, with the server back, init finishes with success.
 * Cancel finishes init with failure and a network error code. The server is started and stopped
 * around each step, and callbacks are gathered in a list checked by count.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.account.AccountTest;
import cn.m4399.stub.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The config request of init when the server can't be reached: a dialog offers retry and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class GameConfigRequesterTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh Activity and list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Holds the success flag and code from each finish callback, in the order they arrive.
	 */
	private final List<Object[]> finished = new ArrayList<>();

	@After
	public void tearDown() {
		// Starts the server again, so later tests find it running.
		PlatformServer.start();
	}

	@Test
	public void networkFailureOffersRetryAndCancel() {
		PlatformServer.start(); // holds the ports until here, so that nothing else answers
		PlatformServer.stop();
		init();
		Dialog dialog = awaitDialog(null);
		assertTrue(finished.isEmpty());

		// Retry with the server back: the new request succeeds.
		PlatformServer.start().reset();
		click(dialog, "m4399_id_tv_positive");
		awaitFinished(1);
		assertEquals(true, finished.get(0)[0]);

		// Cancel hands the network error on.
		PlatformServer.stop();
		init();
		// The wait is for a dialog other than the first one, which has already closed.
		click(awaitDialog(dialog), "m4399_id_tv_negative");
		awaitFinished(2);
		assertEquals(false, finished.get(1)[0]);
		// The code is wrapped in an OperationResult only to ask whether it counts as a network
		// error.
		assertTrue(new OperationResult<Void>((Integer) finished.get(1)[1], false, "").isNetworkError());
	}

	private void init() {
		OperateCenter.getInstance().init(activity, new OperateCenterConfig.Builder().setGameKey("g3").setDebugEnabled(true).build(),
				new OperateCenter.OnInitGloabListener() {
					public void onInitFinished(boolean success, int code, String message) {
						// Finish callbacks must arrive on the main looper.
						assertSame(Looper.getMainLooper(), Looper.myLooper());
						finished.add(new Object[]{success, code});
					}

					public void onUserAccountLogout(boolean fromGame) {
					}

					public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
					}
				});
	}

	private void click(Dialog dialog, String id) {
		dialog.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
		// Either button must close the dialog.
		assertFalse(dialog.isShowing());
	}

	private static Dialog awaitDialog(Dialog previous) {
		AccountTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void awaitFinished(int count) {
		AccountTest.await(() -> finished.size() >= count);
		// Exactly the count is expected, so an extra callback fails the check.
		assertEquals(count, finished.size());
	}
}
