/*
 * Holds no login state of its own: each stage is a network or SDK call whose callback starts the
 * next, and session and uid travel as final parameters through the anonymous callbacks. The
 * quick-login SDK is initialised only on the success path of checkThirdLoginSwitch, whose callback
 * reports whether the SDK can be used at all. From the login page onward, results go to the
 * LoginManager singleton. Failures along the way may also switch quick login off there or send an
 * error report.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.LoginAccount;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginPanel;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.QuickLoginConfig;
import cn.m4399.operate.QuickLoginManager;
import cn.m4399.operate.QuickLoginRequest;
import cn.m4399.operate.RequestParams;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.account.verify.CaptchaResult;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives quick login: a server switch check, quick-login SDK init and support check, the login
 * page, then a token refresh with an optional captcha loop. After the page is shown, every outcome
 * ends in getLoginManager().onOauthResult.
 */
class LoginController {
    private final int defaultCode;

    /**
     * Endpoint of the feature switch query made by checkThirdLoginSwitch.
     */
    private static final String LABEL_INDEX_URL =
            "https://m.acmeapi.example/openapiv2/label-index.html";
    /**
     * Endpoint that retryWithCaptcha posts the captcha and refresh token to.
     */
    public static final String REFRESH_INFO_URL =
            "https://m.acmeapi.example/openapiv2/oauth-getinfobyrefresh.html";

    LoginController() {
        defaultCode = 102;
    }

    /**
     * Looked up on each call rather than stored, so every result goes to whatever instance
     * LoginManager.getInstance returns at that moment.
     */
    final LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    /**
     * Answers callback with failure unless the server switch is on. When it is on, the answer
     * comes later from the SDK support check instead.
     */
    void checkThirdLoginSwitch(final ResultCallback<Void> callback) {
        Map<String, String> param = new HashMap<>();
        param.put("state", SdkContext.getInstance().getUser().state);
        param.put("device", SdkContext.getInstance().getDevice());
        param.put("key", "sdk_third_login_swith");

        HttpRequest.create().url(LABEL_INDEX_URL).params(param).execute(JsonResult.class,
                new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> switchResult) {
                        // optInt yields 0 for a missing func_switch, so only an explicit 1 inside
                        // the response's data object proceeds. A failed request, or a value of 0
                        // or 2, ends in FAILED_RESULT.
                        if (switchResult.isSuccess()
                                && 1 == switchResult.getData().getData().optInt("func_switch")) {
                            initQuickLogin(callback);
                        } else {
                            callback.onResult(new OperationResult<Void>(OperationResult.FAILED_RESULT));
                        }
                    }
                });
    }

    /**
     * The order is init, then support check, then callback: QuickLoginInitListener starts the
     * check when init completes, and QuickLoginCanSupportListener answers callback with success
     * only for code 0.
     */
    private void initQuickLogin(final ResultCallback<Void> callback) {
        // Init and can support?
        QuickLoginManager.getInstance().init(new QuickLoginRequest().setDebug(false).setContext(OperateSdk.getContext()),
                new QuickLoginConfig().setAppId(SdkContext.getInstance().getOptions().quickLoginAppId),
                new QuickLoginInitListener(this, callback));
    }

    /**
     * Opens the SDK login panel on activity. other and normal are bound to the panel's other-login
     * and account-login buttons, and the panel callback shows the account list dialog when the SDK
     * asks for it.
     */
    void showLoginPage(final Activity activity,
                       View.OnClickListener other, View.OnClickListener normal) {
        QuickLoginManager.getInstance().login(
                activity,
                new LoginCallback() {
                    @Override
                    public void onLoginResult(long code, String message,
                                              LoginAccount account) {
                        // Code 0 means the SDK returned an account, whose session and uid are
                        // checked with the server before any result is sent.
                        if (code == 0) {
                            checkAuthState(activity, account.getSession(), account.getUid());
                        } else {
                            // A 102 also switches quick login off in LoginManager before the
                            // failure is reported.
                            if (code == 102) {
                                getLoginManager().disableQuickLogin();
                            }
                            // Only 80200 maps to code 1. Any other non-zero SDK code, 102
                            // included, is reported as 22, and the SDK message is kept.
                            getLoginManager().onOauthResult(
                                    new OperationResult<OauthModel>(
                                            code == 80200 ? 1 : 22, false, message));
                        }
                    }
                }, new LoginPanelCallback(this, activity),
                buildLoginPanel(other, normal));
    }

    /**
     * Binds three panel views by resource id. The agreement link opens the privacy page in a
     * full-screen HTML dialog.
     */
    private LoginPanel buildLoginPanel(View.OnClickListener other,
                                       View.OnClickListener normal) {
        return new LoginPanel()
                .addButtons(new LoginPanel.ButtonBinding(
                                ResUtils.getId("m4399_ope_id_tv_other_login"), other),
                        new LoginPanel.ButtonBinding(ResUtils.getId("m4399_ope_id_tv_account_login"),
                                normal),
                        new LoginPanel.ButtonBinding(ResUtils.getId("m4399_ope_id_tv_agreement"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Context context = v.getContext();
                                        // The dialog is built on the view's context as an
                                        // Activity, so a click whose context fails isValid opens
                                        // nothing.
                                        if (ActivityUtils.isValid(context)) {
                                            new HtmlFullScreenDialog((Activity) context,
                                                    ResUtils.buildUrl(ResUtils.getString(
                                                            "m4399_login_privacy_protocol_4399")),
                                                    new AbsDialog.Builder().setTitle(ResUtils.getString(
                                                            "ct_account_title_privacy_activity")))
                                                    .show();
                                        }
                                    }
                                }));
    }

    /**
     * First check after the SDK login: success goes to handleAuthCheck, which may ask for a
     * captcha, and failure is reported and forwarded.
     */
    private void checkAuthState(final Activity activity, final String session, final String uid) {
        SdkContext.getInstance().refreshLogin(session, uid, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(OperationResult<OauthModel> result) {
                if (result.isSuccess()) {
                    handleAuthCheck(activity, result, session, uid);
                } else {
                    reportRefreshFailure(activity, result);
                }
            }
        });
    }

    /**
     * Loop point of the captcha flow. It is reached from the first refresh and again after each
     * captcha retry, so another verify dialog appears for as long as responses still need
     * verification.
     */
    private void handleAuthCheck(final Activity activity, OperationResult<OauthModel> result,
                                 final String session, final String uid) {
        OauthModel model = result.getData();
        if (model.needsVerify()) {
            new VerifyDialogFactory().showVerifyDialog(activity, model.verifyModel,
                    uid, new ResultCallback<CaptchaResult>() {
                        @Override
                        public void onResult(OperationResult<CaptchaResult> captchaResult) {
                            if (captchaResult.isSuccess()) {
                                retryWithCaptcha(activity, session, uid, captchaResult.getData());
                            } else {
                                // A captcha result that is not a success also turns quick login
                                // off, and its code and message are forwarded as an OauthModel
                                // result.
                                getLoginManager().disableQuickLogin();
                                getLoginManager().onOauthResult(
                                        new OperationResult<OauthModel>(captchaResult));
                            }
                        }
                    });
        } else {
            // No verification is needed, so the refreshed result itself is the login outcome.
            getLoginManager().onOauthResult(result);
        }
    }

    private void retryWithCaptcha(final Activity activity, final String session,
                                  final String uid, CaptchaResult captchaResult) {
        // The SDK session is sent as the refresh token, with the device string tied to uid, so the
        // retry targets the same session as the first check.
        RequestParams body = new RequestParams<>()
                .put("captcha", captchaResult.getCaptcha())
                .put("refresh_token", session)
                .put("device", SdkContext.getInstance().getDeviceWithUid(uid));

        HttpRequest.create().url(REFRESH_INFO_URL).params(body).execute(
                OauthModel.class,
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(OperationResult<OauthModel> result) {
                        if (result.isSuccess()) {
                            handleAuthCheck(activity, result, session, uid);
                        } else {
                            reportRefreshFailure(activity, result);
                        }
                    }
                });
    }

    /**
     * Sends an error report with the result's code and message, then forwards the same failed
     * result unchanged to LoginManager.
     */
    private void reportRefreshFailure(Activity activity, OperationResult<OauthModel> result) {
        new ErrorReporter().setEvent("login.auth.refresh_token").setActivity(activity)
                .setCode(result.getCode()).setMessage(result.getMessage()).report();
        getLoginManager().onOauthResult(result);
    }
}
