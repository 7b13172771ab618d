/*
 * Routes the WebView's navigation and load events for an AlWebView. Links are offered in turn to
 * an SMS handler, an .apk download handler and the caller's UrlInterceptors before WebView's
 * default handling. Each page start arms a 30 s TimeoutTask on the main looper, which page finish
 * or an interception disarms. Timeouts and load errors go to the AlWebView's loadErrorListener.
 * currentUrl and interceptorHandled are shared across these callbacks; setInterceptors resets the
 * flag for each new load, and release drops the client's references when the view resets.
 */
package cn.m4399.operate.support.component.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.DownloadTaskManager;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ToastUtils;

public class AlWebViewClient extends WebViewClient {

    // 超时时间 30s
    private static final long TIMEOUT_MS = 30 * 1000L;
    private AlWebView alWebView;
    private Context context;
    private UrlInterceptor[] interceptors;
    private TimeoutTask timeoutTask;
    private String currentUrl;
    // 拦截器已处理页面加载后, 不再继续拦截
    private boolean interceptorHandled;

    protected AlWebViewClient(Context context, AlWebView alWebView) {
        this.alWebView = alWebView;
        this.context = context;
        timeoutTask = new TimeoutTask();
    }

    private boolean handleSms(String url) {
        // Any url starting with sms matches, smsto included; for sms:12345 the part after the
        // first colon, 12345, becomes the recipient of an smsto: send intent.
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            // 系统短信的拦截
            String toPerson = url.split(":")[1];
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("smsto:" + toPerson));
            ToastUtils.startActivity(intent);
            return true;
        }
        return false;
    }

    private boolean handleApk(WebView view, String url) {
        // 安装包链接交给下载器处理
        if (url.endsWith(".apk")) {
            // Only urls ending exactly in .apk match, so one with a query after the extension
            // loads as a page; without a downloader set on the view, a new DownloadTaskManager
            // takes the link.
            view.stopLoading();
            if (alWebView.downloader != null) {
                alWebView.downloader.startDownload(url);
            } else {
                new DownloadTaskManager().startDownload(url);
            }
            return true;
        }
        return false;
    }

    private boolean handleInterceptors(WebView view, String url) {
        if (interceptors == null || interceptors.length <= 0 || interceptorHandled) {
            return false;
        }

        for (UrlInterceptor interceptor : interceptors) {
            // The first interceptor that claims the url wins: loading stops, the timeout is
            // cancelled, and true is returned even when interceptLoad returns false, which only
            // keeps later interception open.
            if (interceptor != null && interceptor.shouldIntercept(url)) {
                view.stopLoading();

                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }

                interceptorHandled = interceptor.interceptLoad(view, url);
                return true;
            }
        }
        return false;
    }

    // 根据网络状态和错误描述选择提示文案
    private String networkErrorMessage(String errorMessage) {
        // With no network, the no-connection text is chosen whatever the description says;
        // otherwise net::ERR_TIMED_OUT, for example, gives the timeout text, and an unmatched
        // description gives the general text. errorMessage must not be null.
        if (!ActivityUtils.isNetworkAvailable()) {
            return ResUtils.getStringById(ResUtils.getStringId("m4399_network_error_no_connection"));
        }

        String msg = errorMessage.toUpperCase();
        if (msg.contains("INTERNET_DISCONNECTED")) {
            return ResUtils.getStringById(ResUtils.getStringId("m4399_network_error_no_connection"));
        } else if (msg.contains("TIMED_OUT")) {
            return ResUtils.getStringById(ResUtils.getStringId("m4399_network_error_timeout"));
        }

        return ResUtils.getStringById(ResUtils.getStringId("m4399_network_error_normal"));
    }

    /**
     * Called from AlWebView.reset; it cancels any queued timeout and drops references so the
     * client no longer holds the view or context.
     */
    void release() {
        interceptors = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        alWebView = null;
        context = null;
    }

    void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
        // 重载设置拦截器时, 拦截器可以额外处理页面加载了
        interceptorHandled = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.e("******  shouldOverrideUrlLoading: %s", url);
        // The first handler that returns true stops the chain: SMS links, then .apk links, then
        // interceptors; otherwise super leaves the WebView to load the url.
        return handleSms(url)
                || handleApk(view, url)
                || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // When sdkInt is below LOLLIPOP, this overload defers to super without running the
        // handlers.
        if (AndroidVersion.sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        String url = request.getUrl().toString();
        Logger.e("++++++  shouldOverrideUrlLoading: %s", url);
        return handleSms(url)
                || handleApk(view, url)
                || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.e(">>>>>>  onPageStarted : %s", url);

        // currentUrl is set before the interceptor check so a queued TimeoutTask compares against
        // the newest page; a page taken by an interceptor gets no timeout.
        currentUrl = url;
        if (handleInterceptors(view, url)) {
            return;
        }

        if (timeoutTask != null) {
            timeoutTask.schedule(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.e("++++++  onPageFinished: %s", url);
        // Turns image loading on after a page finishes when initSettings left it off.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        if (timeoutTask != null) {
            // With pendingUrl cleared, the queued TimeoutTask does nothing when it fires.
            timeoutTask.pendingUrl = "";
        }
        view.requestFocus();

        // Finishing the initial url of the load drops earlier history, so back does not lead from
        // it to older pages.
        if (url.equals(alWebView.url)) {
            view.clearHistory();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {

        Logger.e("======  onReceivedError: %s, %s", description, failingUrl);
        if (handleInterceptors(view, failingUrl)) {
            return;
        }

        // Without an error listener the error is only logged; with one, the blank page is loaded
        // first and the failure is reported with a message from networkErrorMessage.
        if (alWebView.loadErrorListener != null) {
            view.loadUrl(AlWebView.BLANK_URL);
            alWebView.loadErrorListener.onLoadError(failingUrl, networkErrorMessage(description));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Logger.e("======  onReceivedHttpError: %s", errorResponse);
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

        // With the ignoreSslError option set the load proceeds; otherwise a dialog lets the user
        // proceed or cancel, so context must be able to show dialogs.
        if (OperateSdk.getOptions().ignoreSslError) {
            handler.proceed(); // 接受所有证书
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(ResUtils.getStringId("m4399_webview_ssl_error_title"));
            builder.setMessage(ResUtils.getStringId("m4399_webview_ssl_error_message"));

            builder.setPositiveButton(ResUtils.getStringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Fires 30 s after schedule on the main looper and reports an error only if the url it was
     * armed for is still the current page and has not finished.
     */
    private class TimeoutTask implements Runnable {

        private final Handler handler;
        // 超时的 url, 防止高速重定向时误报超时
        private String pendingUrl;

        private TimeoutTask() {
            handler = new Handler(Looper.getMainLooper());
        }

        void cancel() {
            pendingUrl = "";
            // Removes everything queued on this handler, which in this class holds only the
            // timeout task.
            handler.removeCallbacksAndMessages(null);
        }

        void schedule(String pendingUrl) {
            // Removing the earlier post first means each page start restarts the 30 s window.
            handler.removeCallbacks(timeoutTask);
            timeoutTask.pendingUrl = pendingUrl;
            handler.postDelayed(timeoutTask, TIMEOUT_MS);
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(pendingUrl)
                    && pendingUrl.equals(currentUrl)
                    && alWebView.loadErrorListener != null) {
                // Stops the load before reporting, so the page does not complete after the timeout
                // has been shown.
                alWebView.stopLoading();
                alWebView.loadErrorListener.onLoadError(pendingUrl, ResUtils.getStringById(ResUtils.getStringId("m4399_network_error_timeout")));
            }
        }
    }
}
