/*
 * Web-view client for the change-password dialog. After the base onPageFinished runs, it runs a
 * script on the page that passes the body HTML to window.TimeoutCheck.checkResponse. It also
 * registers an error listener, which forwards failures to the dialog and ErrorReporter, and a
 * ChangePwdUrlInterceptor, which catches the success URL.
 */
package cn.m4399.operate.extension.person;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.LoadErrorListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class ChangePwdWebViewClient extends AlWebViewClient {
    final ChangePasswordDialog dialog;

    ChangePwdWebViewClient(ChangePasswordDialog dialog, Context context, AlWebView alWebView) {
        super(context, alWebView);
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Here the base handling runs before the script is issued, the reverse of the order in
        // BindPhoneWebViewClient.
        super.onPageFinished(view, url);
        dialog.webView.loadUrlWithHandlers("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                new LoadErrorListener() {
                    @Override
                    public void onLoadError(String failingUrl, String description) {
                        // The dialog handles the error first; then the failing URL, the web view's
                        // user agent and the description are sent to ErrorReporter.
                        dialog.onLoadError(failingUrl, description);
                        // Report error.
                        new ErrorReporter()
                                .setUrl(failingUrl)
                                .setUserAgent(dialog.webView.getUserAgent())
                                .setMessage(description)
                                .report();
                    }
                }, new UrlInterceptor[]{new ChangePwdUrlInterceptor(this)});
    }
}
