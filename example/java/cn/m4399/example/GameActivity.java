/*
 * Acts as a game host. onCreate builds a landscape, debug-enabled config and initialises the SDK
 * through its facade, and each callback prints its result before moving the chain on. A successful
 * init leads to afterInit, which sets the goods listener and logs in. A successful login leads to
 * afterLogin, which checks the phone binding state and then logs out. A failed init, a failed
 * login or the logout callback sets done, which ExampleRun polls to end its loop.
 */
package cn.m4399.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.User;

/**
 * The host's part: a game's activity that starts the SDK through its facade and prints what each
 * call returned.
 */
public class GameActivity extends Activity {
	/**
	 * Written from the SDK callbacks and polled by ExampleRun's loop; once true, the run stops.
	 */
	volatile boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OperateCenterConfig config = new OperateCenterConfig.Builder()
				.setGameKey("example-game")
				.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				.setDebugEnabled(true)
				.build();
		OperateCenter.getInstance().init(this, config, new OperateCenter.OnInitGloabListener() {
			@Override
			public void onInitFinished(boolean success, int code, String message) {
				print("init", "success=" + success + ", code=" + code + ", message=" + message);
				if (success) {
					afterInit();
				} else {
					done = true;
				}
			}

			@Override
			public void onUserAccountLogout(boolean fromGame) {
				print("logout", "fromGame=" + fromGame + ", user now=" + OperateCenter.getInstance().getCurrentUser());
				done = true;
			}

			@Override
			public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
				print("switch account", "fromUserCenter=" + fromUserCenter + ", user=" + user);
			}
		});
	}

	private void afterInit() {
		// The delivery listener is registered only after a successful init, before the login
		// starts.
		OperateCenter.getInstance().setDeliveringGoodsListener(new OperateCenter.OnDeliveringGoodsListener() {
			@Override
			public void onDeliveringGoods(OrderFinished order) {
				print("deliver goods", String.valueOf(order));
			}
		});
		OperateCenter.getInstance().login(this, new ResultCallback<AccountData>() {
			@Override
			public void onResult(OperationResult<AccountData> result) {
				print("login", result.getCode() + " " + result.getMessage() + ", user=" + OperateCenter.getInstance().getCurrentUser());
				if (result.isSuccess()) {
					afterLogin();
				} else {
					done = true;
				}
			}
		});
	}

	private void afterLogin() {
		OperateCenter.getInstance().checkPhoneBindState(new OperateCenter.OnCheckPhoneBindStateListener() {
			@Override
			public void onCheckPhoneBindState(int state, String message) {
				print("check phone bind state", state + " " + message);
				// Logging out ends the run, because the onUserAccountLogout callback above sets
				// done.
				OperateCenter.getInstance().logout();
			}
		});
	}

	/**
	 * Every step's output goes through here with the same prefix, so the run's log reads in call
	 * order.
	 */
	static void print(String call, String returned) {
		System.out.println("[example] " + call + " -> " + returned);
	}
}
