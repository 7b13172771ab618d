/*
 * Shows a web page in a dialog and sends each link the page tries to open to an external app
 * instead of loading it in the embedded WebView. After each page load, a script gives the first
 * element with class "section" a white background. When the dialog is built as closeable, the
 * close icon is shown and dismisses the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

class MaintainDialog extends HtmlDialog {

    /**
     * Kept because initView needs it to decide whether to show the close icon; the same flag is
     * also passed to the builder.
     */
    private final boolean closeable;

    MaintainDialog(@NonNull Activity activity, String url, String title,
        boolean closeable) {
        super(activity, url, 2,
            new AbsDialog.Builder().theme(
                ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .layout(ResUtils.getLayoutId("m4399_ope_maintain_dialog"))
                .width(
                    ResUtils.getDimenId(
                        "m4399_dialog_width_medium"))
                .title(title)
                .closeable(closeable));
        this.closeable = closeable;
    }

    @Override
    protected void initView() {
        // The parent sets up webView first, so the client set below replaces any client the parent
        // installed.
        super.initView();

        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // A view intent lets the system pick an app for the link, such as a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MaintainDialog.this.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the view intent, the stock browser activity is
                    // targeted by explicit class name; without it a toast says so.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    ToastUtils.startActivity(MaintainDialog.this.getContext(), intent);
                }
                // Returning true in every case stops the WebView from loading the link itself,
                // whichever intent was tried.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each finished load and changes only the style of the first "section"
                // element.
                view.loadUrl("javascript:(function () { var e = document.getElementsByClassName('section'); if(e != null) e[0].style.background = '#fff';})()");
            }
        });

        if (closeable) {
            setViewVisible(ResUtils.getIdId("m4399_ope_id_iv_close"), true);
            setOnViewClickListener(ResUtils.getIdId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }
}
