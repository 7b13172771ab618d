/*
 * Coordinates a quick login: init stores the config and refreshes the client configuration,
 * checkSupport asks whether a login helper can be used, and login runs the login itself. Each
 * hands a ResultCallback<ClientConfig> to the DialogSpec executor. On success that callback asks
 * LoginProvider to resolve a helper, and a nested notifier then either forwards the result or
 * calls the resolved LoginHelper. init must come first, since isInited and getAppId depend on the
 * stored config.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;

public class QuickLoginManager {
    /**
     * Shared by init, checkSupport and login: init calls refresh, the others call load, and each
     * gets its result in a ResultCallback<ClientConfig>.
     */
    private final DialogSpec executor = new DialogSpec();
    final LoginProvider loginProvider = new LoginProvider();
    /**
     * Set by LoginNotifier once a login reaches a resolved helper, and null before that.
     */
    LoginCallback loginListener;
    private QuickLoginConfig config;

    private QuickLoginManager() {
    }

    public static String getVersion() {
        return "2.3.0";
    }

    public static QuickLoginManager getInstance() {
        // The holder class is initialized on first access, so the instance is created lazily and
        // once, with thread safety coming from class initialization.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Checks run in a fixed order and stop at the first failure. A null listener can only be
     * logged (code 2). After that, a missing negotiation callback gives code 4, an unusable
     * activity code 1 and an uninitialized SDK code 80103, each reported to the listener.
     */
    private boolean checkLoginArgs(
        Activity activity, LoginCallback listener, AccountListCallback negotiation) {
        if (listener == null) {
            Logger.info("OnLoginFinishedListener invalid, error code: %s", 2L);
            return false;
        }
        if (negotiation == null) {
            String err = ResUtils.getStringById(
                ResUtils.getStringId("m4399_login_error_invalid_negotiation"));
            notifyFailure(listener, 4L, err);
            return false;
        }
        if (!ActivityUtils.isValid(activity)) {
            notifyFailure(
                listener, 1L, "'Activity activity' invalid: null or is finishing");
            return false;
        }
        if (!isInited()) {
            String err = ResUtils.getStringById(ResUtils.getStringId("m4399_login_error_not_inited"));
            notifyFailure(listener, 80103L, err);
            return false;
        }
        Logger.info("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * Failures always pass a null third argument; without a listener the code is logged as an
     * error instead.
     */
    public static void notifyFailure(LoginCallback listener, long code,
        String message) {
        if (listener != null) {
            listener.onLoginFinished(code, message, null);
        } else {
            Logger.error("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }

    public boolean isInited() {
        // Both the stored config and the SDK context must be present; calling init alone is not
        // enough if OperateSdk has no context.
        return config != null && OperateSdk.getContext() != null;
    }

    public void init(QuickLoginRequest request, QuickLoginConfig config, LoginCallback2 callback) {
        // Stored before the refresh starts, so isInited can already be true while the refresh is
        // pending. request and config are read in the log line, so neither may be null.
        this.config = config;
        Logger.warn("====== 1.0 Init SDK: %s, %s, %s", QuickLoginManager.getVersion(),
            request.getName(), config.getAppId());
        executor.refresh(new InitCallback(this, callback));
    }

    public void checkSupport(LoginCallback2 callback) {
        // A null callback is only logged, since there is nowhere to report code 2.
        if (callback == null) {
            Logger.info("OnResultListener invalid, error code: %s", 2L);
            return;
        }
        if (!isInited()) {
            String err = ResUtils.getStringById(ResUtils.getStringId("m4399_login_error_not_inited"));
            callback.onResult(80103L, err);
            return;
        }

        executor.load(new SupportCheckCallback(this, callback));
    }

    public LoginUser getUserInfo() {
        // Without a resolved helper, a placeholder LoginUser is built from 80103, "UN" and an
        // empty string instead of returning null.
        LoginUser result = loginProvider.getCurrentHelper() != null
            ? loginProvider.getCurrentHelper().getUser() : new LoginUser(80103L, "UN", "");
        return result;
    }

    public void login(Activity activity,
        LoginCallback listener, AccountListCallback negotiation,
        LoginPanel panel) {
        if (!checkLoginArgs(activity, listener, negotiation)) {
            return;
        }
        executor.load(
            new LoginRequestCallback(this, listener, activity, panel, negotiation));
    }

    public void negotiateAccount(AccountItem choice) {
        Logger.debug("======= Account Negotiation: %s", choice);
        if (loginProvider.getCurrentHelper() == null) {
            // Code 100002 goes to the listener stored by the last login; if none was stored,
            // notifyFailure only logs it.
            notifyFailure(loginListener, 100002L, ResUtils.getStringById(
                ResUtils.getStringId("m4399_login_error_object_dead")));
            return;
        }
        loginProvider.getCurrentHelper().negotiate(choice.getId());
    }

    public String getAppId() {
        // Throws NullPointerException while config is still null, that is, before init.
        return this.config.getAppId();
    }

    public LoginHelper getLoginHelper() {
        return loginProvider.getCurrentHelper();
    }

    public LoginCallback getLoginListener() {
        return loginListener;
    }

    private static final class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final QuickLoginManager INSTANCE = new QuickLoginManager();
    }

    static class InitCallback implements ResultCallback<ClientConfig> {
        final QuickLoginManager loginManager;
        final LoginCallback2 callback;

        InitCallback(QuickLoginManager loginManager, LoginCallback2 callback) {
            this.loginManager = loginManager;
            this.callback = callback;
        }

        @Override
        public void onResult(OperationResult<ClientConfig> config) {
            if (config.isSuccess()) {
                // The init result reaches the caller only after helper resolution, through
                // InitNotifier, which passes on the code and message and ignores the helper.
                loginManager.loginProvider.resolveHelper(config.getData(), new InitNotifier(this));
            } else {
                callback.onResult(config.getCode(), config.getMessage());
            }
        }

        static class InitNotifier implements LoginProvider.Callback {
            final InitCallback initCallback;

            InitNotifier(InitCallback initCallback) {
                this.initCallback = initCallback;
            }

            @Override
            public void onResolved(long code, String message, LoginHelper support) {
                initCallback.callback.onResult(code, message);
            }
        }
    }

    static class SupportCheckCallback implements ResultCallback<ClientConfig> {
        final QuickLoginManager loginManager;
        final LoginCallback2 callback;

        SupportCheckCallback(QuickLoginManager loginManager, LoginCallback2 callback) {
            this.loginManager = loginManager;
            this.callback = callback;
        }

        @Override
        public void onResult(OperationResult<ClientConfig> config) {
            if (config.isSuccess()) {
                loginManager.loginProvider.resolveHelper(config.getData(), new ResultNotifier(this));
            } else {
                callback.onResult(config.getCode(), config.getMessage());
            }
        }

        static class ResultNotifier implements LoginProvider.Callback {
            final SupportCheckCallback resultCallback;

            ResultNotifier(SupportCheckCallback resultCallback) {
                this.resultCallback = resultCallback;
            }

            @Override
            public void onResolved(long code, String message, LoginHelper support) {
                Logger.debug("====== 2.0 Login-%s canSupport",
                    support == null ? "None" : support.getName());
                // A successful resolution with a helper leaves the answer to that helper's own
                // support check; otherwise the resolution code and message are the answer.
                if (code == 0 && support != null) {
                    support.checkSupport(resultCallback.callback);
                } else {
                    resultCallback.callback.onResult(code, message);
                }
            }
        }
    }

    static class LoginRequestCallback implements ResultCallback<ClientConfig> {
        final QuickLoginManager loginManager;
        final LoginCallback listener;
        final Activity activity;
        final LoginPanel panel;
        final AccountListCallback negotiation;

        LoginRequestCallback(QuickLoginManager loginManager,
            LoginCallback listener, Activity activity, LoginPanel panel,
            AccountListCallback negotiation) {
            this.loginManager = loginManager;
            this.listener = listener;
            this.activity = activity;
            this.panel = panel;
            this.negotiation = negotiation;
        }

        @Override
        public void onResult(OperationResult<ClientConfig> result) {
            if (result.isSuccess()) {
                loginManager.loginProvider.resolveHelper(result.getData(), new LoginNotifier(this, result));
            } else {
                notifyFailure(listener, result.getCode(), result.getMessage());
            }
        }

        static class LoginNotifier implements LoginProvider.Callback {
            final LoginRequestCallback loginCallback;
            final OperationResult<ClientConfig> result;

            LoginNotifier(LoginRequestCallback loginCallback, OperationResult<ClientConfig> result) {
                this.loginCallback = loginCallback;
                this.result = result;
            }

            @Override
            public void onResolved(long code, String message, LoginHelper support) {
                if (code == 0 && support != null) {
                    // Stored before the helper's login starts, so negotiateAccount can report to
                    // this listener during that login.
                    loginCallback.loginManager.loginListener = loginCallback.listener;
                    support.login(loginCallback.activity, result.getData(),
                        loginCallback.panel,
                        loginCallback.listener,
                        loginCallback.negotiation);
                } else {
                    // Calls the listener directly rather than through notifyFailure;
                    // checkLoginArgs already ensured it is not null.
                    loginCallback.listener.onLoginFinished(code, message, null);
                }
            }
        }
    }
}
