/*
 * Full-screen web fragment that exposes an "operateSDK" JavaScript bridge whose getUser returns
 * the signed-in account's uid, access token and client id as JSON. A custom web view client
 * records each page that starts loading in shownUrl. getUser returns an empty string unless that
 * page's host equals the host of the url the fragment was opened with. The client and the bridge
 * are installed before super.onViewCreated runs.
 */
package cn.m4399.operate.anti;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {
    /** The page last started in the web view; the bridge, off the main thread, reads it. */
    private volatile String shownUrl;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Seeded with the opening url so the bridge has a page to compare against before the first
        // onPageStarted.
        shownUrl = url;
        webView.setWebViewClient(new AlWebViewClient(getActivity(), webView) {
            @Override
            public void onPageStarted(WebView view, String started, Bitmap favicon) {
                // Recorded before the base client handles the event, so a bridge call from the new
                // page already sees its address.
                shownUrl = started;
                super.onPageStarted(view, started, favicon);
            }
        });
        webView.addJavascriptBridge(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private class BBSJsInterface {
        @JavascriptInterface
        public String getUser() {
            String jsonString = "";
            // Only a page on the host of the page this fragment opened gets the account.
            if (!TextUtils.equals(Uri.parse(shownUrl).getHost(), Uri.parse(url).getHost())) {
                return jsonString;
            }
            final AccountData user = SdkContext.get().getAccount();
            try {
                // A JSONException leaves jsonString empty, so the page gets "" rather than partial
                // JSON.
                jsonString = new JSONStringer()
                        .object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(SdkContext.get().getClientInfo().clientId)
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonString;
        }
    }
}
