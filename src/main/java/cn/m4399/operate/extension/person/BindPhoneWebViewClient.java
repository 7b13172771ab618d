/*
 * Web-view client for the bind-phone dialog. Each time a page finishes, it runs a script on the
 * page through loadUrlWithHandlers and passes two things: an error listener that forwards failures
 * to the dialog and sends them to ErrorReporter, and a BindPhoneUrlInterceptor that catches the
 * success URL.
 */
package cn.m4399.operate.extension.person;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.LoadErrorListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class BindPhoneWebViewClient extends AlWebViewClient {
    final BindPhoneDialog dialog;

    BindPhoneWebViewClient(BindPhoneDialog dialog, Context context, AlWebView alWebView) {
        super(context, alWebView);
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The script passes the page's rendered body HTML to window.TimeoutCheck.checkResponse;
        // load errors and intercepted URLs from this call come back through the two handlers given
        // here.
        dialog.webView.loadUrlWithHandlers("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                new LoadErrorListener() {
                    @Override
                    public void onLoadError(String failingUrl, String description) {
                        // The dialog handles the error for display first, and then the failing
                        // URL, the web view's user agent and the description are reported.
                        dialog.onLoadError(failingUrl, description);
                        // Report error.
                        new ErrorReporter()
                                .setUrl(failingUrl)
                                .setUserAgent(dialog.webView.getUserAgent())
                                .setMessage(description)
                                .report();
                    }
                }, new UrlInterceptor[]{new BindPhoneUrlInterceptor(this)});

        // Here the script is issued before the base onPageFinished runs, which is the reverse of
        // the order in ChangePwdWebViewClient.
        super.onPageFinished(view, url);
    }
}
