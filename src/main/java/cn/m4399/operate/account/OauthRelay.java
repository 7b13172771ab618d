/*
 * Carries the OAuth step that uses an external app. launchGameBox starts that app for a result
 * using an intent pinned to one package and filled with client, game, device, key and channel
 * extras from the SDK. onGameBoxResult reads the returned udid, uid and refresh token, and
 * SdkContext.refreshLogin exchanges them for an OauthModel. A verification request opens a captcha
 * dialog, and the captcha is POSTed with the refresh token to the refresh URL, looping until the
 * login succeeds or fails. Each path that ends the login, except a failed launch from a page other
 * than GameBoxFragment, calls LoginManager.onOauthResult and finishes the activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.RequestParams;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.verify.CaptchaResult;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.support.network.HttpRequest;

class OauthRelay {
    static final String ACTION_OAUTH_KEY = "LoginRelayFragment.KEY_ACTION_OAUTH";
    /**
     * Request code checked in onGameBoxResult to pick out the result of the launch made here.
     */
    private static final int REQUEST_CODE_OAUTH = 520;
    private static final String OAUTH_REFRESH_URL = "https://m.platform-api.example/openapiv2/oauth-getinfobyrefresh.html";

    private void handleOauthResult(final Activity activity, Intent data) {
        String uid = "";

        // uid stays "" when the extra is absent. A uid that is not a string fails the cast, and
        // the catch reads it as a long instead.
        if (data.hasExtra("uid")) {
            try {
                uid = (String) data.getExtras().get("uid");
            } catch (Exception e) {
                // For example, a Long extra 12345 becomes "12345". getLongExtra returns its
                // default 0 when the value is not a long either, which gives "0".
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }

        // Null when the extra is absent; it is passed on to refreshLogin unchanged.
        final String refreshToken = data.getStringExtra("refresh_token");
        requestRefreshToken(activity, refreshToken, uid);
    }

    private void requestRefreshToken(final Activity activity, final String refreshToken, final String uid) {
        SdkContext.getInstance().refreshLogin(refreshToken, uid, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(OperationResult<OauthModel> result) {
                if (!result.isSuccess()) {
                    reportLoginFailure(activity, result);
                } else {
                    handleRefreshResult(activity, result, refreshToken, uid);
                }
            }
        });
    }

    /**
     * On a verification request it shows the captcha dialog for this uid. Unlike the web page, any
     * captcha failure or cancel ends the login through finishLogin. A successful captcha
     * submission comes back here, so the server can ask for verification again.
     */
    private void handleRefreshResult(final Activity activity, OperationResult<OauthModel> result,
                                     final String refreshToken, final String uid) {
        OauthModel oauth = result.getData();
        if (oauth.needsVerify()) {
            VerifyDialogFactory factory = new VerifyDialogFactory();
            factory.showVerifyDialog(activity, oauth.verifyModel, uid, new ResultCallback<CaptchaResult>() {
                @Override
                public void onResult(OperationResult<CaptchaResult> result) {
                    if (result.isSuccess()) {
                        submitRefreshCaptcha(activity, refreshToken, uid, result.getData());
                    } else {
                        finishLogin(activity, new OperationResult<OauthModel>(result));
                    }
                }
            });
        } else {
            finishLogin(activity, result);
        }
    }

    private void submitRefreshCaptcha(final Activity activity, final String refreshToken, final String uid,
                                      CaptchaResult captchaResult) {
        // The request carries the captcha, the refresh token and the device value that SdkContext
        // builds for this uid.
        RequestParams params = new RequestParams()
                .put("captcha", captchaResult.getCaptcha())
                .put("refresh_token", refreshToken)
                .put("device", SdkContext.getInstance().getDeviceWithUid(uid));
        HttpRequest.post().url(OAUTH_REFRESH_URL)
                .params(params)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(OperationResult<OauthModel> result) {
                        if (result.isSuccess()) {
                            handleRefreshResult(activity, result, refreshToken, uid);
                        } else {
                            reportLoginFailure(activity, result);
                        }
                    }
                });
    }

    /**
     * Passes the result to LoginManager first and then finishes the hosting activity.
     */
    private void finishLogin(Activity activity, OperationResult<OauthModel> result) {
        LoginManager.getInstance().onOauthResult(result);
        activity.finish();
    }

    /**
     * Reports the failure's code and message under the refresh-token event, then ends the login
     * the same way finishLogin does.
     */
    private void reportLoginFailure(Activity activity, OperationResult<OauthModel> result) {
        new ErrorReporter().setEvent("login.auth.refresh_token").setActivity(activity)
                .setCode(result.getCode()).setMessage(result.getMessage()).report();
        LoginManager.getInstance().onOauthResult(result);
        activity.finish();
    }

    /**
     * The intent is started through the fragment, so its result reaches the fragment's
     * onActivityResult, which calls onGameBoxResult. When the activity is not alive, nothing is
     * started and nothing is reported.
     */
    void launchGameBox(Fragment fragment, String actionOauth) {
        Intent stageIntent = new Intent(actionOauth);
        stageIntent.setPackage("com.m4399.gamecenter");
        stageIntent.putExtra("client_id", SdkContext.getInstance().getClientInfo().clientId);
        stageIntent.putExtra("game_id", SdkContext.getInstance().getGameInfo().gameId);
        stageIntent.putExtra("device_id", SdkContext.getInstance().getDeviceId());
        stageIntent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        stageIntent.putExtra("channel", SdkContext.getInstance().getChannel());
        Activity activity = fragment.getActivity();
        Logger.debug("Use GameBox Intent, action=[%s], extra=[%s]", stageIntent.getAction(), stageIntent.getExtras());
        try {
            if (ActivityUtils.isAlive(activity)) {
                // startActivityForResult throws when no activity matches the intent, for example
                // when the package is not installed; the catch below handles that case.
                fragment.startActivityForResult(stageIntent, REQUEST_CODE_OAUTH);
                activity.overridePendingTransition(ResUtils.getAnimId("m4399_ope_support_slide_in_right"),
                        ResUtils.getAnimId("m4399_ope_support_slide_out_left"));
            }
        } catch (Exception e) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new ErrorReporter().setEvent("operate.gamebox.launch_app").setIntent(stageIntent)
                    .setException(e).setPage(activity.getClass().getSimpleName()).report();
            // The login page stays for the user; the game box page has nothing else to offer.
            if (fragment instanceof GameBoxFragment) {
                finishLogin(activity, new OperationResult<OauthModel>(OperationResult.CODE_FAILED, false,
                        ResUtils.getStringId("m4399_ope_game_box_start_error")));
            }
        }
    }

    void onGameBoxResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller.
        if (requestCode != REQUEST_CODE_OAUTH) {
            return;
        }
        // The udid extra is stored before the uid and refresh token are read, even when it is
        // null.
        if (resultCode == Activity.RESULT_OK && data != null) {
            SdkContext.getInstance().setUdid(data.getStringExtra("udid"));
            handleOauthResult(activity, data);
        } else {
            // A result other than RESULT_OK, or a missing intent, is reported with its result code
            // and ends the login with code 18, user cancelled.
            new ErrorReporter().setEvent("login.auth.refresh_token").setIntent(data).setCode(resultCode).report();
            finishLogin(activity, new OperationResult<OauthModel>(18,
                    false, ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        }
    }
}
