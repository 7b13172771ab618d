package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.anti.AntiAddictionManager;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * The state every part of the SDK shares: the game's config answer, the current account, the
 * device, the current activity and the small stores handed out below.
 */
public class SdkContext implements Application.ActivityLifecycleCallbacks {
	private static final String VERSION = OperateSdk.getVersion();
	public static final int versionCode = Integer.parseInt(VERSION.substring(VERSION.indexOf('+') + 1));
	private static final SdkContext INSTANCE = new SdkContext();
	private static final String REFRESH_URL = "https://m.acmeapi.example/openapiv2/oauth-getinfobyrefresh.html";

	private final AntiAddictionManager antiManager = new AntiAddictionManager();
	private final PingMonitor pingMonitor = new PingMonitor();
	private final CountdownTimer countdownTimer = new CountdownTimer(1);
	private final ChannelLoader channelLoader = new ChannelLoader();
	private final UdidManager udidManager = new UdidManager();
	private final Session session = new Session();
	private final OauthState oauthState = new OauthState();
	private final RealNameStore realNameStore = new RealNameStore();
	private final CouponState couponState = new CouponState();
	private final TouchTarget touchTarget = new TouchTarget();
	private final AccountStore accountStore = new AccountStore();
	private final Observable accountObservable = new Observable() {
		@Override
		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers(arg);
		}
	};
	private AccountData account = new AccountData();
	private ConfigResponse configResponse;
	private GameInfo gameInfo = new GameInfo();
	private ClientInfo clientInfo = new ClientInfo();
	private String udid;
	private WeakReference<Activity> activity = new WeakReference<>(null);
	private int started;
	private ResultCallback<Void> authFinishCallback;
	OperateCenter.OnPhoneBindResultListener phoneBindListener;

	public static SdkContext getInstance() {
		return INSTANCE;
	}

	public static SdkContext instance() {
		return INSTANCE;
	}

	public static SdkContext get() {
		return INSTANCE;
	}

	public static String getSdkVersion() {
		return VERSION.substring(0, VERSION.indexOf('+'));
	}

	/**
	 * Called by the init flow with the game's activity, before the config is asked for.
	 */
	void attach(Activity activity) {
		this.activity = new WeakReference<>(activity);
		started = 1;
		activity.getApplication().unregisterActivityLifecycleCallbacks(this);
		activity.getApplication().registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Keeps the config answer and starts what it drives.
	 */
	void onConfig(ConfigResponse config) {
		configResponse = config;
		ConfigResponse.OperateConfig operate = config.getOperateConfig();
		ConfigResponse.PopwindowConfig popwindow = config.getPopwindowConfig();
		gameInfo = new GameInfo(popwindow.gameBoxId, popwindow.gameCircleId, popwindow.gameForumsId, popwindow.gamestoreApkDownloadUrl);
		clientInfo = new ClientInfo(operate.gameClientId, OperateSdk.getContext());
		channelLoader.loadChannel();
		antiManager.initWatchers();
		pingMonitor.start(operate.gamePingAddress);
		new PlaytimeReporter().start();
		if (operate.gameMtState) new MaintainDialog(getActivity(), operate.gameMtContent, operate.gameMtTitle, operate.gameMtCancelable).show();
		if (operate.gameShareEnabled) new ScreenshotShareHelper().startObserving(getActivity());
		if (popwindow.gameAssistEnabled) new FloatingAssistant(getActivity()).show();
	}

	public boolean isInitialized() {
		return configResponse != null;
	}

	public ConfigResponse getConfigResponse() {
		return configResponse;
	}

	public ConfigResponse.OperateConfig getConfig() {
		return configResponse == null ? null : configResponse.getOperateConfig();
	}

	public ConfigResponse.OperateConfig getOperateConfig() {
		return getConfig();
	}

	public ConfigResponse.SdkConfig getSdkConfig() {
		return configResponse == null ? null : configResponse.getCommonConfig();
	}

	public OperateSdk.SdkOptions getOptions() {
		return OperateSdk.getOptions();
	}

	public GameInfo getGameInfo() {
		return gameInfo;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public String getChannel() {
		return channelLoader.getChannel();
	}

	// ---- account ----

	public AccountData getAccount() {
		return account;
	}

	public AccountData getAccountData() {
		return account;
	}

	public AccountData getUser() {
		return account;
	}

	public AccountData user() {
		return account;
	}

	public void setUser(AccountData user) {
		account = user == null ? new AccountData() : user;
		realNameStore.setVerified(account.idCheckedReal);
		accountObservable.notifyObservers(account);
	}

	public void clearUser() {
		setUser(null);
	}

	/**
	 * Observers get the new AccountData each time the account is set or cleared.
	 */
	public void observeAccount(Observer observer) {
		accountObservable.addObserver(observer);
	}

	public AccountStore getAccountStore() {
		return accountStore;
	}

	/**
	 * Asks the server for the current account again with its state, and keeps the answer.
	 */
	public void refreshAccount(ResultCallback<AccountData> callback) {
		AccountApi.loginWithAccount(getActivity(), account, AccountApi.LOGIN_TYPE_REFRESH, callback);
	}

	/**
	 * Turns a refresh token (the game box's, or a carrier login's session) into an OAuth answer.
	 */
	public void refreshLogin(String refreshToken, String uid, ResultCallback<OauthModel> callback) {
		HttpRequest.post().url(REFRESH_URL)
				.params(new RequestParams().put("refresh_token", refreshToken).put("device", getDeviceWithUid(uid)))
				.execute(OauthModel.class, callback);
	}

	public Session getSession() {
		return session;
	}

	public OauthState getOauthState() {
		return oauthState;
	}

	public RealNameStore getRealNameStore() {
		return realNameStore;
	}

	public CouponState getCouponState() {
		return couponState;
	}

	public TouchTarget getTouchTarget() {
		return touchTarget;
	}

	public void setAuthFinishCallback(ResultCallback<Void> callback) {
		authFinishCallback = callback;
	}

	public OperateCenter.OnPhoneBindResultListener getPhoneBindListener() {
		return phoneBindListener;
	}

	// ---- device ----

	/**
	 * The "device" value the platform's requests carry: the device's udid and model as JSON.
	 */
	public String getDevice() {
		return getDeviceWithUid(account.uid);
	}

	public String getDeviceId() {
		return getDevice();
	}

	public String getDeviceWithUid(String uid) {
		try {
			return new JSONObject()
					.put("udid", getUdid())
					.put("model", Build.MODEL)
					.put("system_version", Build.VERSION.RELEASE)
					.put("sdk_version", getSdkVersion())
					.put("game_key", OperateCenter.getInstance().getConfig().getGameKey())
					.put("channel", getChannel())
					.put("uid", uid == null ? "" : uid)
					.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The game box's udid once it has handed one over, else this device's own.
	 */
	public String getUdid() {
		return udid != null ? udid : udidManager.getUdid();
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	// ---- running parts ----

	public AntiAddictionManager getAntiController() {
		return antiManager;
	}

	public PingMonitor getPingMonitor() {
		return pingMonitor;
	}

	public CountdownTimer getCountdownTimer() {
		return countdownTimer;
	}

	// ---- activities ----

	public Activity getActivity() {
		return activity.get();
	}

	/**
	 * True while one of the game's activities is on screen.
	 */
	public boolean isActive() {
		return started > 0;
	}

	@Override
	public void onActivityCreated(Activity a, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity a) {
		started++;
	}

	@Override
	public void onActivityResumed(Activity a) {
		activity = new WeakReference<>(a);
	}

	@Override
	public void onActivityPaused(Activity a) {
	}

	@Override
	public void onActivityStopped(Activity a) {
		started = Math.max(0, started - 1);
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity a) {
	}

	// ---- the small models handed out ----

	public static class GameInfo {
		public final int gameId;
		public final String circleId;
		public final int forumsId;
		public final String downloadUrl;

		GameInfo() {
			this(0, "", 0, "");
		}

		GameInfo(int gameId, String circleId, int forumsId, String downloadUrl) {
			this.gameId = gameId;
			this.circleId = circleId;
			this.forumsId = forumsId;
			this.downloadUrl = downloadUrl;
		}
	}

	public static class ClientInfo {
		public final String clientId;
		public final String appName;

		ClientInfo() {
			clientId = "";
			appName = "";
		}

		ClientInfo(String clientId, Context context) {
			this.clientId = clientId;
			appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}
	}

	/**
	 * The account's session with the platform: the anti-addiction heartbeat that a login opens.
	 */
	public class Session {
		private boolean loginActive;

		public void setLoginActive(boolean active) {
			loginActive = active;
		}

		/**
		 * Sends the first heartbeat for user; once the caller has had the answer, the online-time
		 * watch starts for the account then current.
		 */
		public void requestSession(Activity activity, AccountData user, boolean force, final ResultCallback<ActionStatus> callback) {
			antiManager.requestHeartbeat(activity, user, force, new ResultCallback<ActionStatus>() {
				@Override
				public void onResult(OperationResult<ActionStatus> result) {
					callback.onResult(result);
					if (result.isSuccess()) {
						antiManager.restart(false);
					}
				}
			});
		}

		public void close() {
			loginActive = false;
			antiManager.stopAll();
		}
	}

	/**
	 * The OAuth state of the current account; clearing it ends the account's login locally.
	 */
	public class OauthState {
		public void clear() {
			account.state = "";
		}
	}

	public static class RealNameStore {
		private boolean verified;

		public boolean isVerified() {
			return verified;
		}

		public void setVerified(boolean verified) {
			this.verified = verified;
		}
	}

	public static class CouponState {
		private boolean newCoupon;

		public boolean isNewCoupon() {
			return newCoupon;
		}

		public void setNewCoupon(boolean newCoupon) {
			this.newCoupon = newCoupon;
		}
	}

	/**
	 * A spot on screen (raw x, y) that runs an action when touched; (0, 0) means none.
	 */
	public static class TouchTarget {
		private Pair<Integer, Integer> position = new Pair<>(0, 0);
		private Runnable action;

		public void set(int x, int y, Runnable action) {
			position = new Pair<>(x, y);
			this.action = action;
		}

		public Pair<Integer, Integer> getPosition() {
			return position;
		}

		public void onTouched() {
			if (action != null) {
				action.run();
			}
		}
	}

	/**
	 * The game's own id for the player, and the current user as the game sees it.
	 */
	public class AccountStore {
		private String userId = "";

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public User getUser() {
			return account.getUser();
		}
	}
}
