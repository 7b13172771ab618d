/*
 * Runs the web login page in a WebView and turns the page's OAuth callback into a login result.
 * When the page navigates to a URL starting with the callback address, that URL is fetched as an
 * OauthModel. If the server asks for verification, a captcha dialog runs and the same URL is
 * fetched again with the captcha, repeating until it succeeds or fails. The outcome goes to
 * LoginManager.onOauthResult and the page is closed. A JavaScript bridge lets the page check
 * download state and launch the external app through OauthRelay; that app's activity result comes
 * back through onActivityResult. loadingDialog is shared between the request and its callbacks.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.ActivityUtil;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.DownloadTaskManager;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.verify.CaptchaResult;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.LoadErrorListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.network.HttpRequest;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    /**
     * Any page URL that begins with this prefix is intercepted and sent to requestLogin instead of
     * being loaded normally.
     */
    private static final String callbackUrl = "https://m.platform-api.example/openapi/oauth-callback.html";
    /**
     * Intent action used by OauthRelay.launchGameBox, taken from the fragment arguments in
     * prepareArguments.
     */
    private String oauthAction;
    private OauthRelay oauthRelay;
    /**
     * Created anew by each requestLogin call and dismissed on the failure, finish and
     * captcha-cancel paths.
     */
    private ProgressDialog loadingDialog;

    @Keep
    public class WechatSupport {

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns the state code of the download task for url, stored under the package name
            // given here.
            return DownloadTaskManager.obtainTaskWithPath(url, "com.m4399.gamecenter").getState();
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Uses oauthAction and oauthRelay, both set in prepareArguments.
            oauthRelay.launchGameBox(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return ActivityUtils.isWechatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return ActivityUtils.isGameBoxInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (!ActivityUtils.isAlive(getActivity())) {
                return;
            }
            // Bridge methods run off the main thread, so the download is started on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new DownloadTaskManager().startDownloadTo(SdkContext.getInstance().getGameInfo().downloadUrl,
                            "com.m4399.gamecenter");
                }
            });
        }
    }

    /**
     * Downloader used for links in the WebView. Every download is stored under the same package
     * name, and clicking a task acts on its current state code.
     */
    private static class GameBoxDownloader extends DownloadTaskManager {
        @Override
        public void startDownload(String url) {
            super.startDownloadTo(url, "com.m4399.gamecenter");
        }

        @Override
        protected void onTaskClicked(DownloadTask task) {
            switch (obtainTaskWithPath(task.getUrl(), "com.m4399.gamecenter").getState()) {
                case 0:
                    Logger.info("game box already download and use it");
                    return;
                case 8:
                    // When a file exists at the task's path, it is opened, with a failure toast if
                    // opening fails. When no file exists, the download starts again.
                    if (new File(task.getFilePath()).exists()) {
                        if (!AppContext.openFile(task.getFilePath())) {
                            ToastUtils.show(ResUtils.getStringId("m4399_download_toast_open_file"));
                            return;
                        }
                        ToastUtils.show(ResUtils.getStringId("m4399_download_toast_success"));
                        return;
                    }
                    ToastUtils.show(ResUtils.getStringId("m4399_download_toast_pending"));
                    task.start();
                    return;
                case 2:
                    ToastUtils.show(ResUtils.getStringId("m4399_download_toast_running"));
                    return;
                default:
                    // In every other state the task is started and a pending toast is shown.
                    task.start();
                    ToastUtils.show(ResUtils.getStringId("m4399_download_toast_pending"));
            }
        }
    }

    /**
     * Loads the page and installs a load-error listener and two URL interceptors. Also called
     * again after the user cancels a captcha, so the page reloads.
     */
    private void setupWebView() {
        webView.loadUrlWithHandlers(url, new LoadErrorListener() {
            @Override
            public void onLoadError(String url, String errorMessage) {
                // Keeps the base error handling and also reports the failing URL, user agent and
                // message.
                LoginWebFragment.super.onLoadError(url, errorMessage);
                new ErrorReporter().setEvent("login.web.load_url")
                        .setUrl(url).setUserAgent(webView.getUserAgent()).setMessage(errorMessage).report();
            }
        }, new UrlInterceptor[]{new UrlInterceptor() {
                    @Override
                    public boolean shouldIntercept(String url) {
                        return url.startsWith(callbackUrl);
                    }

                    @Override
                    public boolean interceptLoad(WebView view, String url) {
                        // The whole callback URL, including its query, becomes the login request.
                        requestLogin(url);
                        return true;
                    }
                }, new UrlInterceptor() {
                    @Override
                    public boolean shouldIntercept(String url) {
                        return url.contains("sdk_54kf");
                    }

                    @Override
                    public boolean interceptLoad(WebView view, String url) {
                        // URLs containing "sdk_54kf" open in a full-screen page hosted by
                        // OperateActivity.
                        HtmlFullScreenFragment54.newBuilder()
                                .setUrl(url)
                                .start(getActivity(), OperateActivity.class);
                        return false;
                    }
                }
        });
    }

    /**
     * GETs the intercepted callback URL as it is, query included. The dialog shown here is
     * dismissed by handleLoginFailure, by finishLogin, or by the captcha-cancel path.
     */
    private void requestLogin(final String url) {
        loadingDialog = new ProgressDialog(getActivity(), ResUtils.getStringId("m4399_ope_loading"));
        loadingDialog.show();
        // Both outcomes end in handleLoginFailure or handleLoginResult, which dismiss or reuse
        // loadingDialog.
        HttpRequest.get()
                .url(url)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {

                    @Override
                    public void onResult(OperationResult<OauthModel> result) {
                        if (!result.isSuccess()) {
                            handleLoginFailure(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    /**
     * Without verification, it finishes the login and then disables quick login. With
     * verification, it shows a captcha dialog with an empty uid. An accepted captcha goes back to
     * the server through submitCaptcha, whose success returns here, so several captcha rounds are
     * possible.
     */
    private void handleLoginResult(final String url, OperationResult<OauthModel> result) {
        OauthModel oauth = result.getData();
        if (oauth.needsVerify()) {
            VerifyDialogFactory factory = new VerifyDialogFactory();
            factory.showVerifyDialog(getActivity(), oauth.verifyModel, "", new ResultCallback<CaptchaResult>() {

                @Override
                public void onResult(OperationResult<CaptchaResult> result) {
                    if (result.isSuccess()) {
                        submitCaptcha(url, result.getData());
                    } else if (ResUtils.getStringById(ResUtils.getStringId("m4399_ope_verify_cancelled")).equals(result.getMessage())) {
                        setupWebView();
                        loadingDialog.dismiss();
                    } else {
                        // The captcha failure is wrapped as an OauthModel result so LoginManager
                        // receives its code and message.
                        finishLogin(new OperationResult<OauthModel>(result));
                    }
                }
            });
        } else {
            finishLogin(result);
            LoginManager.getInstance().disableQuickLogin();
        }
    }

    /**
     * Sends the same callback URL again, adding the captcha as a query parameter.
     */
    private void submitCaptcha(final String url, CaptchaResult captchaResult) {
        HttpRequest.get()
                .url(url)
                .addParam("captcha", captchaResult.getCaptcha())
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {

                    @Override
                    public void onResult(OperationResult<OauthModel> result) {
                        if (!result.isSuccess()) {
                            handleLoginFailure(url, result);
                        } else {
                            handleLoginResult(url, result);
                        }
                    }
                });
    }

    /**
     * Dismisses the loading dialog and closes the page before LoginManager is told the result.
     */
    private void finishLogin(OperationResult<OauthModel> result) {
        loadingDialog.dismiss();
        dismissPage();
        LoginManager.getInstance().onOauthResult(result);
    }

    /**
     * Reports the callback URL with the result's code and message, then passes the failed result
     * to LoginManager and closes the page.
     */
    private void handleLoginFailure(String url, OperationResult<OauthModel> result) {
        loadingDialog.dismiss();

        new ErrorReporter().setEvent("login.web.calllback")
                .setUrl(url).setCode(result.getCode()).setMessage(result.getMessage()).report();
        LoginManager.getInstance().onOauthResult(result);
        dismissPage();
    }

    @Override
    protected boolean prepareArguments() {
        // When the argument is missing, the default action string given here is used.
        oauthAction = getArguments().getString(OauthRelay.ACTION_OAUTH_KEY, "com.m4399.gamecenter.action.OAUTH");
        oauthRelay = new OauthRelay();
        return super.prepareArguments();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge and downloader are attached before setupWebView loads the page, so the first
        // load can already use them.
        webView.addJavascriptBridge(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());
        setupWebView();
        ActivityUtil.fullScreenActivity(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; OauthRelay ignores request codes other than its own.
        oauthRelay.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // If the WebView cannot go back within the page, the back press closes the page and
        // reports code 18, user cancelled. Either way the method returns true.
        if (!webView.canGoBackInPage(url)) {
            dismissPage();
            LoginManager.getInstance().onOauthResult(new OperationResult<OauthModel>(18,
                    false, ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        }
        return true;
    }
}
