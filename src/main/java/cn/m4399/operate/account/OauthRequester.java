/*
 * Sends the oauth requests used by login and checks which login page URLs are reachable.
 * requestOauth resumes a known user by its state. requestAuthorization starts a fresh login and
 * reports unexpected failures. validateMain tries a main URL and then a backup, using
 * validateUrlAndReport for each probe, and answers with the first URL that responds.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Quick oauth.
 */
class OauthRequester {
    private static final String OAUTH_URL
            = "https://m.sdk.example/openapiv2/oauth.html";

    /**
     * Sends only the device id and the given user's state; the parsed OauthModel goes straight to
     * the callback.
     */
    void requestOauth(final AccountData user, ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<String, String>() {{
            put("device", SdkContext.getInstance().getDeviceId());
            put("state", user.state);
        }};

        HttpRequest.get().url(OAUTH_URL).params(params).send(OauthModel.class, callback);
    }

    /**
     * Sends the device id, the saved usernames and a top_bar flag of 1; stateEnable adds the
     * current account state.
     */
    void requestAuthorization(final boolean stateEnable,
                              final ResultCallback<OauthModel> callback) {
        final Map<String, String> params = new HashMap<String, String>() {{
            SdkContext sdk = SdkContext.getInstance();
            put("device", sdk.getDeviceId());
            put("usernames", AccountHistory.getAccounts());
            if (stateEnable) {
                put("state", sdk.getAccountData().state);
            }
            put("top_bar", "1");
        }};

        HttpRequest.get().url(OAUTH_URL)
                .params(params)
                .send(OauthModel.class,
                        new ResultCallback<OauthModel>() {
                            @Override
                            public void onResult(OperationResult<OauthModel> l) {
                                // Failures are reported except network errors, then every result,
                                // failed or not, is forwarded unchanged.
                                if (!l.isSuccess() && !l.isNetworkError()) {
                                    new ErrorReporter()
                                            .setEvent("login.web.request_url")
                                            .setCode(l.getCode())
                                            .setMessage(l.getMessage())
                                            .setParams(params)
                                            .report();
                                }
                                callback.onResult(l);
                            }
                        });
    }

    /**
     * Answers with mainUrl when it responds. Otherwise it probes backupUrl and answers with that.
     * If both fail, it answers with code 23 and success false, which finishLogin passes through
     * unchanged.
     */
    void validateMain(final String mainUrl, final String backupUrl,
                      final ResultCallback<String> callback) {
        validateUrlAndReport("login.web.validate_main", mainUrl,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(OperationResult<Void> l) {
                        if (l.isSuccess()) {
                            callback.onResult(
                                    new OperationResult<String>(OperationResult.STATUS_OK, mainUrl));
                            return;
                        }

                        validateUrlAndReport("login.web.validate_backup",
                                backupUrl, new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(OperationResult<Void> l) {
                                        if (l.isSuccess()) {
                                            callback.onResult(new OperationResult<String>(
                                                    OperationResult.STATUS_OK, backupUrl));
                                        } else {
                                            callback.onResult(new OperationResult<String>(
                                                    23, false,
                                                    ResUtils.getStringId("m4399_ope_account_url_error")));
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Sends a request to the URL and passes on only success or failure; on failure it reports the
     * event name, URL, code and message first.
     */
    void validateUrlAndReport(final String event, final String url,
                              final ResultCallback<Void> callback) {
        HttpRequest.create().url(url)
                .send(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> l) {
                        if (l.isSuccess()) {
                            callback.onResult(OperationResult.STATUS_OK);
                        } else {
                            new ErrorReporter().setEvent(event)
                                    .setUrl(url)
                                    .setCode(l.getCode())
                                    .setMessage(l.getMessage())
                                    .report();
                            callback.onResult(OperationResult.STATUS_FAILED);
                        }
                    }
                });
    }
}
