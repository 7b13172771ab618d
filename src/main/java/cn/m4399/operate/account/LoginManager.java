/*
 * Runs one login attempt at a time from a single shared instance: account login, account switch
 * and resumed login. Each entry point first records the activity, login type and result callback
 * in fields, then asks the oauth endpoint what to do. The answer leads to one of four paths: a
 * game box fragment, a validated web login page, a login page with SMS and account buttons, or
 * direct handling of the returned user. Direct handling chains an optional sync dialog,
 * handleLoginResult (logout of the replaced user, applying the user, activation), a session
 * request and onLoginSuccess. Every path ends in finishLogin, which normalizes the status code,
 * hands the result to the stored callback and then clears that callback.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.coupon.CouponHelper;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.notice.NoticeSwitch;
import cn.m4399.operate.component.BubbleView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives the login, account switch and resumed login flows.
 */
class LoginManager {
    private static final String LABEL_INDEX_URL
            = "https://m.sdk.example/openapiv2/label-index.html";
    /**
     * Preference key read by isQuickLoginEnabled with a default of true, so quick login stays
     * enabled until disableQuickLogin writes false.
     */
    private static final String KEY_USE_QUICK_LOGIN
            = "Login.KEY_USE_QUICK_LOGIN";

    /**
     * Shared instance, so every field below belongs to whichever login, switch or resume call ran
     * most recently.
     */
    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * Read by handleLoginResult to decide whether the account being replaced is logged out first.
     */
    private int loginType;
    /**
     * Title given to the web login page by openWebLogin; set by login and switchAccount.
     */
    private int titleResId;
    // The game box action the web login page's OAuth button starts.
    private String oauthAction;
    /**
     * Cleared by finishLogin right before it is invoked, so one attempt's callback receives at
     * most one result.
     */
    private ResultCallback<AccountData> loginCallback;
    /**
     * Held weakly so the manager does not keep a finished activity alive; handleOauthModel checks
     * that the activity is still alive before showing any UI.
     */
    private WeakReference<Activity> activityRef;
    // User lastly logged in.
    private OperationResult<AccountData> lastResult;
    // Used as flag to avoid the callback being called more than once.
    private boolean callbackInvoked;

    static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the game box fragment inside OperateActivity and passes the action under the oauth
     * action key for that fragment to use.
     */
    static void launchOauthFragment(Activity activity, String action) {
        AbsActivity.launch(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .put(OauthRelay.ACTION_OAUTH_KEY, action)
                .start();
    }

    /**
     * Queries the label index endpoint with the device id, the current account state and the
     * sdk_login_window key; the parsed AgreementInfo goes straight to the caller's callback
     * without passing through the login state.
     */
    void requestLoginWindow(ResultCallback<AgreementInfo> callback) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("device", SdkContext.getInstance().getDeviceId());
            put("state", SdkContext.getInstance().getAccountData().state);
            put("key", "sdk_login_window");
        }};

        HttpRequest.get()
                .url(LABEL_INDEX_URL)
                .params(params)
                .send(AgreementInfo.class, callback);
    }

    /**
     * Resets the per-attempt state and shows a progress dialog before the authorization request;
     * every branch below dismisses it, either here or inside validateAndFinish or runOauthFlow.
     */
    void login(final Activity activity, int type, ResultCallback<AccountData> callback) {
        // Whenever login, reset callback caller, in order to call it again.
        callbackInvoked = false;

        activityRef = new WeakReference<Activity>(activity);
        loginType = type;
        titleResId = ResUtils.getStringId("m4399_ope_account_login");
        oauthAction = "com.m4399.gamecenter.action.OAUTH";
        loginCallback = callback;

        // Loading dialog.
        final ProgressDialog progress = ProgressDialog.create(activity,
                ResUtils.getStringId("m4399_ope_loading"));
        final OauthRequester requester = new OauthRequester();
        // true adds the current account state to the request, so the server can answer with an
        // already authorized user.
        requester.requestAuthorization(true, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(OperationResult<OauthModel> l) {
                // A failed request ends the login with that request's failure.
                if (!l.isSuccess()) {
                    finishLogin(new OperationResult<AccountData>(l));
                    dismissDialog(activity, progress);
                    return;
                }
                final OauthModel model = l.getData();

                // Codes 100 and 200 mean a user came back. The result is re-wrapped with code 20,
                // which finishLogin passes through unchanged. For example, an invalid user here
                // reaches the callback as code 20 and not 16.
                if (model.isSuccess()) {
                    onOauthResult(new OperationResult<OauthModel>(20, l.isSuccess(), l.getMessage(),
                            l.getData()));
                    dismissDialog(activity, progress);
                    return;
                }

                // Codes other than 100 and 200 need an interactive login. The game box is
                // preferred; otherwise, with the quick-login preference turned off, the web login
                // URL is validated and opened directly, and with it on, the page with SMS and
                // account buttons is shown.
                if (canUseQuickLogin()) {
                    launchOauthFragment(activity, "com.m4399.gamecenter.action.OAUTH");
                    dismissDialog(activity, progress);
                } else {
                    // No dismissDialog here: validateAndFinish and runOauthFlow dismiss the dialog
                    // themselves once their requests answer.
                    if (!isQuickLoginEnabled()) {
                        validateAndFinish(activity, progress, model.webMainUrl,
                                model.webBackupUrl, requester);
                        return;
                    }

                    runOauthFlow(activity, progress, requester, model);
                }
            }
        });
    }

    void disableQuickLogin() {
        Preferences.putBoolean(KEY_USE_QUICK_LOGIN, false);
    }

    boolean isQuickLoginEnabled() {
        return Preferences.getBoolean(KEY_USE_QUICK_LOGIN, true);
    }

    /**
     * Same setup as login, but the game box check comes before any request, so that path shows no
     * progress dialog.
     */
    void switchAccount(final Activity activity, int type, ResultCallback<AccountData> callback) {
        // Whenever login, reset callback caller, in order to call it again.
        callbackInvoked = false;

        activityRef = new WeakReference<Activity>(activity);
        loginType = type;
        titleResId = ResUtils.getStringId("m4399_ope_account_switch");
        oauthAction = "com.m4399.gamecenter.action.SWITCH_USER";
        loginCallback = callback;

        if (canUseQuickLogin()) {
            launchOauthFragment(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            return;
        }

        // Loading dialog.
        final ProgressDialog progress = ProgressDialog.create(activity,
                ResUtils.getStringId("m4399_ope_loading"));
        final OauthRequester requester = new OauthRequester();
        // false leaves the current state out, so the server does not answer with the account being
        // switched away from.
        requester.requestAuthorization(false, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(OperationResult<OauthModel> l) {
                if (l.isSuccess()) {
                    OauthModel model = l.getData();

                    if (!isQuickLoginEnabled()) {
                        validateAndFinish(activity, progress, model.webMainUrl,
                                model.webBackupUrl, requester);
                        return;
                    }

                    runOauthFlow(activity, progress, requester, model);
                } else {
                    finishLogin(new OperationResult<AccountData>(l));
                    dismissDialog(activity, progress);
                }
            }
        });
    }

    /**
     * An invalid user is rejected through the given callback directly. That bypasses finishLogin,
     * so loginCallback and loginType keep their previous values.
     */
    void resumeLogin(Activity activity, final AccountData user,
                     int type, ResultCallback<AccountData> callback) {
        // Whenever login, reset callback caller, in order to call it again.
        callbackInvoked = false;

        activityRef = new WeakReference<Activity>(activity);
        if (!user.isValid()) {
            callback.onResult(new OperationResult<AccountData>(
                    OperationResult.STATUS_FAILED, user));
            return;
        }

        loginType = type;
        loginCallback = callback;

        OauthRequester requester = new OauthRequester();
        requester.requestOauth(user, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(OperationResult<OauthModel> l) {
                onOauthResult(l);
            }
        });
    }

    /**
     * A valid user continues into handleOauthModel. Otherwise the login ends with the model's
     * user, or with an empty AccountData when there is no model. When a model exists, its user is
     * still stored in lastResult and applied.
     */
    void onOauthResult(OperationResult<OauthModel> l) {
        OauthModel model = l.getData();
        if (model != null && model.user.isValid()) {
            handleOauthModel(model);
        } else {
            finishLogin(new OperationResult<AccountData>(
                    l,
                    null == model ? new AccountData() : model.user));
            if (model != null) {
                lastResult = new OperationResult<AccountData>(
                        new OperationResult(l.getCode(), l.isSuccess(), l.getMessage()),
                        l.getData().user);
                applyUser(model.user);
            }
        }
    }

    /**
     * Reports lastResult, which handleLoginResult stored before activation. Because finishLogin
     * sets callbackInvoked, the greeting, the notice switch and the coupon request run only for
     * the first success of an attempt.
     */
    void onLoginSuccess() {
        if (callbackInvoked) {
            // The callback has already been invoked.
            return;
        }

        AccountData lastUser = lastResult.getData();

        finishLogin(lastResult);

        // Show greeting message.
        showGreeting(lastUser);
        // Turn on the ability of notification indicators.
        NoticeSwitch.getInstance().setEnabled(true);
        // Pop up a coupon newly issued to the user.
        CouponHelper.requestNewCoupon();
    }

    /**
     * Both conditions are needed: the game box must be installed and the SDK configuration must
     * allow game box login.
     */
    private boolean canUseQuickLogin() {
        return ActivityUtils.isGameBoxInstalled()
                && SdkContext.getInstance().getConfig().gameboxAuthLoginEnabled;
    }

    /**
     * If the activity is gone, code 3 is reported, which finishLogin turns into 25 with success
     * false.
     */
    private void handleOauthModel(OauthModel model) {
        final Activity activity = activityRef.get();
        if (!ActivityUtils.isAlive(activity)) {
            finishLogin(new OperationResult<AccountData>(3,
                    false,
                    ResUtils.getStringId("m4399_error_broken_state"),
                    new AccountData()));
            return;
        }

        // Codes 102 and 10219 first show the sync dialog, and its result continues the chain; any
        // other code continues at once with the model's user as a success.
        if (model.needsSyncUi()) {
            UserSyncHelper helper = new UserSyncHelper();
            helper.showSyncDialog(activity, model, new ResultCallback<AccountData>() {
                @Override
                public void onResult(OperationResult<AccountData> l) {
                    handleLoginResult(activity, l);
                }
            });
        } else {
            OperationResult<AccountData> l = new OperationResult<AccountData>(
                    OperationResult.STATUS_OK, model.user);
            // No sync dialog is needed.
            handleLoginResult(activity, l);
        }
    }

    /**
     * A failed sync or login result ends the attempt before any account state changes.
     */
    private void handleLoginResult(final Activity activity, OperationResult<AccountData> l) {
        if (!l.isSuccess()) {
            finishLogin(l);
            return;
        }

        AccountData user = l.getData();

        // For these login types, the account that getAccountData returns until the new user is
        // applied is logged out from the server and its oauth state is cleared.
        if (loginType == 20 || loginType == 24 || loginType == 22 || loginType == 21
                || loginType == 23) {
            LogoutHelper.logoutReplacedUser(SdkContext.getInstance().getAccountData());
        }

        // The user is stored and saved to history before activation, so it stays applied even if
        // activation never finishes the login or the session request fails.
        lastResult = l;
        applyUser(user);

        // Users that are not activated go through Activation first; its result, not l, is what
        // handleAccountResult checks next.
        if (user.activated) {
            handleAccountResult(activity, l);
        } else {
            Activation activator = new Activation();
            activator.activate(activity, user, new ResultCallback<AccountData>() {
                @Override
                public void onResult(OperationResult<AccountData> l) {
                    handleAccountResult(activity, l);
                }
            });
        }
    }

    /**
     * User types 3 and 4 with account type 1 skip the session request and count as logged in at
     * once; every other user needs a session first.
     */
    private void handleAccountResult(final Activity activity, OperationResult<AccountData> l) {
        final AccountData user = l.getData();

        if (user.userType == 3 || user.userType == 4) {
            if (user.accountType == 1) {
                onLoginSuccess();

                // Track login state.
                SdkContext.getInstance().getSession().setLoginActive(true);
                return;
            }
        }

        SdkContext.getInstance().getSession().setLoginActive(false);
        SdkContext.getInstance().getSession().requestSession(activity, user, false, new ResultCallback<ActionStatus>() {
            @Override
            public void onResult(OperationResult<ActionStatus> l) {
                // Success, for 100, 200, 201 and 202, goes through onLoginSuccess. That reports
                // lastResult, not this session result, so the code the caller sees comes from the
                // login step.
                int code = l.getCode();
                // These outcomes show a toast and end the login failed. Codes other than 100,
                // 200, 201 and 202 end it failed as well.
                if (!l.isSuccess() || code == 401 || code == 402 || code == 403) {
                    ToastUtils.show(l.getMessage());
                    finishLogin(new OperationResult<AccountData>(code, false, l.getMessage(), user));
                    return;
                }

                if (code == 100 || code == 200) {
                    // Notify user has logged in.
                    onLoginSuccess();
                } else if (code == 201 || code == 202) {
                    onLoginSuccess();
                } else {
                    finishLogin(new OperationResult<AccountData>(code, false, l.getMessage(), user));
                }
            }
        });
    }

    /**
     * Inflates a greeting banner and shows it in a bubble over the game, with a 1000 ms delay and
     * 3000L passed to show.
     */
    private void showGreeting(AccountData user) {
        final TextView view = (TextView) OperateSdk.inflate(
                ResUtils.getLayoutId("m4399_ope_banner_login_greeting"));
        view.setText(user.greeting);

        // Adjust the align when there are more than one line.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            @SuppressLint("RtlHardcoded")
            public boolean onPreDraw() {
                // The listener removes itself, so the alignment check runs on the first draw only;
                // returning false cancels that draw, so the view is drawn again with the new
                // gravity.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (view.getLineCount() > 1) {
                    view.setGravity(Gravity.LEFT);
                }
                return false;
            }
        });

        // Balloon
        final BubbleView bubble = BubbleView.builder()
                .anchor(view)
                .gravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                .animation(android.R.style.Animation_Toast)
                .width(view.getResources()
                        .getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_login_banner_width")))
                .delay(1000L);

        bubble.show(3000L);
    }

    /**
     * Makes the user the SDK's current account and adds its username to the local history that
     * requestAuthorization sends.
     */
    private void applyUser(AccountData user) {
        SdkContext.getInstance().setUser(user);
        AccountHistory.saveAccount(user.username);
    }

    /**
     * Normalizes the code before calling back. 100, 200 and 0 become 16. 607, 608, 20, 18, 22 and
     * 23 stay as they are. Anything else becomes 25. Success is forced to false for 607 and 608.
     * For example, 200 with success gives 16 and true, and 401 gives 25 and false.
     */
    private void finishLogin(OperationResult<AccountData> l) {
        if (null == loginCallback) {
            Logger.warn("WARNING: Login callback is NULL!");
            return;
        }

        callbackInvoked = true;

        int code = l.getCode();
        //Unify status codes which may be quirky from different Apis. By default this is a failed
        // login.
        if (code == 100 || code == 200 || code == 0) {
            code = 16;
        } else if (code != 607 && code != 608 && code != 20 && code != 18 && code != 22 &&
                code != 23) {
            code = 25;
        }

        // The callback is taken and the field cleared before invoking it, so any later finishLogin
        // in this attempt only logs a warning.
        ResultCallback<AccountData> callback = loginCallback;
        loginCallback = null;
        callback.onResult(new OperationResult<AccountData>(
                code,
                code != 607 && code != 608 && l.isSuccess(),
                l.getMessage(), l.getData()));
    }

    /**
     * Tries the main URL and then the backup. The first one that answers opens the web login; if
     * both fail, the login ends with code 23. The dialog is dismissed in either case.
     */
    void validateAndFinish(final Activity activity, final Dialog dialog, String webMainUrl,
                           String webBackupUrl, final OauthRequester requester) {
        requester.validateMain(webMainUrl, webBackupUrl, new ResultCallback<String>() {
            @Override
            public void onResult(OperationResult<String> l) {
                if (l.isSuccess()) {
                    openWebLogin(activity, l.getData());
                } else {
                    finishLogin(new OperationResult<AccountData>(l));
                }

                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Asks LoginController whether the login page may be shown. If it may, the page gets SMS and
     * account buttons, and each validates its own URL pair when clicked. If it may not, the web
     * login is validated and opened directly.
     */
    private void runOauthFlow(final Activity activity, final Dialog dialog,
                              final OauthRequester requester, final OauthModel model) {
        callbackInvoked = false;

        final LoginController controller = new LoginController();
        controller.checkThirdLoginSwitch(new ResultCallback<Void>() {
            @Override
            public void onResult(OperationResult<Void> l) {
                if (l.isSuccess()) {
                    controller.showLoginPage(activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // SMS button.
                            validateAndOpen(view, model.smsMainUrl, model.smsBackupUrl);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Account button.
                            validateAndOpen(view, model.webMainUrl, model.webBackupUrl);
                        }
                    });

                    dismissDialog(activity, dialog);
                } else {
                    validateAndFinish(activity, dialog, model.webMainUrl, model.webBackupUrl,
                            requester);
                }
            }

            // After the URL check, the activity hosting the clicked button is finished, whether
            // the web page opened or the login failed.
            void validateAndOpen(final View view, final String mainUrl, final String backupUrl) {
                requester.validateMain(mainUrl, backupUrl, new ResultCallback<String>() {
                    @Override
                    public void onResult(OperationResult<String> l) {
                        if (l.isSuccess()) {
                            openWebLogin(activity, l.getData());
                        } else {
                            finishLogin(new OperationResult<AccountData>(l));
                        }

                        if (view != null && view.getContext() != null
                                && view.getContext() instanceof Activity) {
                            ((Activity) view.getContext()).finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Skips dismissal when the activity is no longer alive, and catches exceptions so dismissing
     * cannot break the login chain.
     */
    private void dismissDialog(Activity activity, Dialog dialog) {
        if (ActivityUtils.isAlive(activity) && null != dialog) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the title and oauth action stored by login or switchAccount, so the web page acts on
     * the same login or switch.
     */
    private void openWebLogin(Activity activity, String loginUrl) {
        HtmlFragment.builder()
                .fragment(LoginWebFragment.class)
                .title(titleResId)
                .url(loginUrl)
                .put(OauthRelay.ACTION_OAUTH_KEY, oauthAction)
                .start(activity, OperateActivity.class);
    }

}
