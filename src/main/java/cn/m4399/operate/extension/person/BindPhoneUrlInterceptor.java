/*
 * Watches URLs loaded through BindPhoneWebViewClient and treats any URL containing
 * "result=success" as a finished bind. When one is seen, it refreshes the account, reports success
 * to the dialog's callback, then dismisses the dialog.
 */
package cn.m4399.operate.extension.person;

import android.webkit.WebView;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Closes the bind-phone window once the page reports success.
 *
 */
class BindPhoneUrlInterceptor implements UrlInterceptor {
    final BindPhoneWebViewClient client;

    BindPhoneUrlInterceptor(BindPhoneWebViewClient client) {
        this.client = client;
    }

    @Override
    public boolean shouldIntercept(String url) {
        // This is a plain substring test, so both "...?result=success&a=1" and
        // "...?result=successful" match.
        return url.contains("result=success");
    }

    @Override
    public boolean interceptLoad(WebView ignore, String url) {
        SdkContext.getInstance().refreshAccount(new ResultCallback<AccountData>() {
            @Override
            public void onResult(OperationResult<AccountData> result) {
                // The refresh result is not inspected, so the caller gets SUCCESS and the dialog
                // closes even when the account refresh fails.
                if (null != client.dialog.callback) {
                    client.dialog.callback.onResult(OperationResult.SUCCESS);
                }
                client.dialog.dismiss();
            }
        });
        return true;
    }
}
