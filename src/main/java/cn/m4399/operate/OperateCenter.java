/*
 * A process-wide singleton facade. init stores the config and listener, starts OperateSdk with
 * options drawn from the config, attaches the activity to SdkContext and requests the game config.
 * Every other public call delegates to one account, recharge, phone-binding or dialog helper.
 * getConfig and getOnInitGloabListener return null until init runs. openUserCenter reads
 * SdkContext's config response, which init hands over through onConfig only when the request
 * succeeds.
 */
package cn.m4399.operate;

import android.app.Activity;

import java.util.Map;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.anti.AntiAuthLauncher;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.main.bindphone.BindPhoneHelper;
import cn.m4399.operate.recharge.RechargeManager;

/**
 * What a game calls: init first, then the jobs, each handed on to the part that holds it.
 */
public class OperateCenter {
	/**
	 * Created eagerly with the class, so getInstance returns the same object on every call.
	 */
	private static final OperateCenter INSTANCE = new OperateCenter();

	private OperateCenterConfig config;
	/**
	 * Exposed through getOnInitGloabListener; null until init runs.
	 */
	private OnInitGloabListener initListener;

	public static OperateCenter getInstance() {
		return INSTANCE;
	}

	public OperateCenterConfig getConfig() {
		return config;
	}

	public OnInitGloabListener getOnInitGloabListener() {
		return initListener;
	}

	/**
	 * Starts the SDK and asks the platform for the game's config; listener.onInitFinished tells
	 * the outcome. A network failure first offers a retry.
	 */
	public void init(Activity activity, OperateCenterConfig config, final OnInitGloabListener listener) {
		// Stored first, so both getters already answer while the config request is pending.
		this.config = config;
		this.initListener = listener;
		// The application context is used rather than the activity. The debug flag drives both
		// setDebuggable and setIgnoreSslError.
		OperateSdk.init(new OperateSdk.SdkOptions(activity.getApplicationContext())
				.setAppId(config.getGameKey())
				.setVersionCode(SdkContext.versionCode)
				.setSdkName("operate")
				.setSdkVersion(SdkContext.getSdkVersion())
				.setSdkBuildType("release")
				.setAuthority("operate")
				.setDebuggable(config.isDebugEnabled())
				.setIgnoreSslError(config.isDebugEnabled())
				.setUploadCrash(true));
		SdkContext.getInstance().attach(activity);
		new GameConfigRequester().requestConfig(activity, new ResultCallback<ConfigResponse>() {
			@Override
			public void onResult(OperationResult<ConfigResponse> result) {
				if (result.isSuccess()) {
					SdkContext.getInstance().onConfig(result.getData());
					// Pay config is optional in the response; without it,
					// RechargeManager.setConfig is not called.
					if (result.getData().getPayConfig() != null) {
						RechargeManager.getInstance().setConfig(result.getData().getPayConfig());
					}
				}
				// Reached on failure as well, so each delivered result gives the game one
				// onInitFinished with the result's code and message.
				listener.onInitFinished(result.isSuccess(), result.getCode(), result.getMessage());
			}
		});
	}

	public void login(Activity activity, ResultCallback<AccountData> callback) {
		AccountApi.login(activity, AccountApi.LOGIN_TYPE_DEFAULT, callback);
	}

	/**
	 * Uses the same default login type as login, but goes through authorize.
	 */
	public void switchAccount(Activity activity, ResultCallback<AccountData> callback) {
		AccountApi.authorize(activity, AccountApi.LOGIN_TYPE_DEFAULT, callback);
	}

	/**
	 * Logs the account out; the game hears of it through onUserAccountLogout(true).
	 */
	public void logout() {
		AccountApi.logout(true);
	}

	public User getCurrentUser() {
		return AccountApi.getCurrentUser();
	}

	public void recharge(Activity activity, Order order, OnRechargeFinishedListener listener) {
		RechargeManager.getInstance().recharge(activity, order, listener);
	}

	public void setDeliveringGoodsListener(OnDeliveringGoodsListener listener) {
		RechargeManager.getInstance().setDeliveringGoodsListener(listener);
	}

	public void bindPhone(Activity activity, OnPhoneBindResultListener listener) {
		// The listener is also kept on SdkContext, besides being handed to BindPhoneHelper.
		SdkContext.getInstance().phoneBindListener = listener;
		BindPhoneHelper.bindPhone(activity, listener);
	}

	public void checkPhoneBindState(OnCheckPhoneBindStateListener listener) {
		BindPhoneHelper.checkPhoneBindState(listener);
	}

	public void openUserCenter(Activity activity) {
		// Chains through the config response held by SdkContext, which only a successful init
		// request supplies.
		new UserCenterDialog(activity, SdkContext.getInstance().getConfigResponse().getPopwindowConfig().userCenterUrl).show();
	}

	public void showRealNameAuth(Activity activity) {
		AntiAuthLauncher.showRealNameAuth(activity);
	}

	public void openFeedback(Activity activity) {
		// Feedback reuses the URL action handler with a fixed action name and a null second
		// argument.
		UrlActions.handleUrl(activity, null, "jump-to-feedback");
	}

	public void reportViolation(Activity activity, Map<String, String> params) {
		ComplaintHelper.showComplaintDialog(activity, params);
	}

	/**
	 * init calls onInitFinished; logout's path reports onUserAccountLogout(true).
	 */
	public interface OnInitGloabListener {
		void onInitFinished(boolean success, int code, String message);

		void onUserAccountLogout(boolean fromGame);

		void onSwitchUserAccountFinished(boolean fromUserCenter, User user);
	}

	public interface OnRechargeFinishedListener {
		void onRechargeFinished(boolean success, int resultCode, String message);
	}

	public interface OnDeliveringGoodsListener {
		void onDeliveringGoods(OrderFinished order);
	}

	public interface OnPhoneBindResultListener {
		void onPhoneBindResult(int code, String message);
	}

	public interface OnCheckPhoneBindStateListener {
		void onCheckPhoneBindState(int state, String message);
	}
}
