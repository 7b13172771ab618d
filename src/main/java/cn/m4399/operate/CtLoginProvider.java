/*
 * Drives a one-tap login through the CtAuth SDK. The Activity overload of login initialises the
 * SDK once and runs the task queue, and on success it opens the SDK's auth page. The page result
 * is parsed into a LoginResult and kept in authResult, then exchanged for a login token at
 * accountServer. verify later reuses authResult and accountServer with a username token, so it
 * must follow a successful auth page result. The task queue is cleared after every auth page
 * result.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import java.util.HashMap;
import java.util.Map;

public class CtLoginProvider implements LoginHelper {
    /**
     * Fixed when the provider is constructed, from OperatorType.detect().
     */
    private final String channelName = OperatorType.detect().name();
    private final TaskQueue taskQueue = new TaskQueue();
    private boolean initialized;
    private String accountServer;
    private LoginResult authResult;

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Passes the config's app id and secret and the debuggable option to the SDK, then marks the
     * provider initialized.
     */
    private void initSdk(ClientConfig config) {
        CtAuth.getInstance().init(OperateSdk.getContext(), config.getTelecomAppId(),
                config.getTelecomSecret(), OperateSdk.getOptions().debuggable);
        initialized = true;

        Logger.i("====== 1.2 Init 3rd service: %s ======", getChannelName() + ", " + isInitialized());
    }

    @Override
    public void login(ClientConfig config, final LoginCallback2 callback) {
        // Unlike the Activity overload, this overload initialises the SDK on every call before it
        // starts the queue with the callback.
        initSdk(config);
        taskQueue.start(callback);
    }

    @Override
    public Task getSession() {
        return taskQueue.getResult();
    }

    @Override
    public void checkSession(final LoginCallback2 callback) {
        if (isInitialized()) {
            taskQueue.execute(new ResultCallback<LoginExchangeData>() {
                @Override
                public void onResult(OperationResult<LoginExchangeData> result) {
                    callback.onResult(result.getCode(), result.getMessage());
                }
            });
        } else {
            // Without initialisation the callback gets code 80103 and a localized message, and the
            // queue is not touched.
            callback.onResult(80103L, ResUtils.getStringById(
                    ResUtils.getStringId("m4399_login_error_not_inited")));
        }
    }

    @Override
    public void login(final Activity activity, final ClientConfig config,  final LoginPanel panel, final LoginCallback callback, final AccountListCallback accountCallback) {
        if (!initialized) {
            initSdk(config);
            Logger.i("====== 3.1 Login-Ct: 3rd service OK: %s", initialized);
        }

        taskQueue.execute(new ResultCallback<LoginExchangeData>() {
            @Override
            public void onResult(OperationResult<LoginExchangeData> result) {
                if (result.isSuccess()) {
                    // accountServer is set only after the queued task succeeds. The exchanges in
                    // openAuthPage and verify are sent to it.
                    accountServer = config.getTelecomApi();
                    openAuthPage(activity, panel, accountCallback);
                } else {
                    QuickLoginManager.notifyFailure(callback, result.getCode(), result.getMessage());
                }
            }
        });
    }

    private void openAuthPage(Activity activity, LoginPanel panel, final AccountListCallback accountCallback) {
        final LoginCallback callback = QuickLoginManager.getInstance().getLoginListener();

        final AuthPageBuilder pageBuilder = new AuthPageBuilder(activity.getLayoutInflater());
        Logger.i("====== 3.2 Login-Ct use 3rd service...");
        CtAuth.getInstance().openAuthActivity(activity, pageBuilder.createPageConfig(panel),
                pageBuilder.createViewConfig(panel), new ResultListener() {
            @Override
            public void onResult(String result) {
                // The auth page is closed before the result is read, for success and failure
                // alike.
                CtAuth.getInstance().finishAuthActivity();

                final LoginResult res = LoginResult.parse(result);
                Logger.i("====== 3.3 Login-Ct callback: %s", res.isSuccess());
                Logger.debug("****** 3.3 Login-Ct callback: %s", result);

                if (res.isSuccess()) {
                    // Stored before the exchange because buildParams reads it, and kept for later
                    // verify calls.
                    authResult = res;
                    LoginExchange.exchangeLoginToken(
                            accountServer,
                            buildParams(""),
                            callback, accountCallback);
                } else {
                    QuickLoginManager.notifyFailure(callback, res.getCode(), res.getMessage());
                }

                taskQueue.clear();
            }
        });
    }

    @Override
    public void verify(String token) {
        LoginExchange.exchangeLoginTokenForAccount(
                accountServer,
                buildParams(token),
                QuickLoginManager.getInstance().getLoginListener());
    }

    /**
     * The sign covers access token, auth code, app id, package name and token in that order, the
     * same values placed in the map.
     */
    private Map<String, String> buildParams(String token) {
        String appId = QuickLoginManager.getInstance().getAppId();
        Map<String, String> params = new HashMap<>();
        String packageName = AppUtil.getPackageName();
        params.put("accessCode", authResult.accessToken);
        params.put("authCode", authResult.authCode);
        params.put("clientId", appId);
        params.put("packageName", packageName);
        params.put("username", token);
        params.put("sign", AppUtil.sign(
                authResult.accessToken,
                authResult.authCode,
                appId,
                packageName,
                token));
        return params;
    }
}
