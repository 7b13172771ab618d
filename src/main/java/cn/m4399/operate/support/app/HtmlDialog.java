package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.LoadErrorListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Dialog that shows url in the AlWebView (id m4399_ope_id_webview) of its layout, under the
 * builder's title when the layout has a navigation bar. The page loads once the view hooks have
 * run, with this dialog as load-error listener and the interceptors from getInterceptors.
 */
public class HtmlDialog extends AbsDialog implements LoadErrorListener {
    protected final String url;
    /** The web view, also reached under the name jsBridge. */
    public AlWebView webView;
    protected AlWebView jsBridge;

    public HtmlDialog(Activity activity, String url, int style, Builder builder) {
        super(activity, builder.layout != 0 ? builder
                : builder.layout(ResUtils.getLayoutId("m4399_ope_support_fragment_html")));
        this.url = url;
        setOwnerActivity(activity);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        webView = findViewById(ResUtils.getIdId("m4399_ope_id_webview"));
        jsBridge = webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.loadUrlWithHandlers(url, this, getInterceptors());
    }

    @Override
    protected void initContentView() {
        if (findViewById(ResUtils.getIdId("m4399_navigation_bar")) != null) {
            new NavigationBar(findViewById(android.R.id.content))
                    .setTitle(builder.title == null ? null : builder.title.toString())
                    .setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
        }
    }

    protected UrlInterceptor[] getInterceptors() {
        return getUrlInterceptors();
    }

    protected UrlInterceptor[] getUrlInterceptors() {
        return new UrlInterceptor[0];
    }

    public void addJavascriptInterface(Object bridge, String name) {
        webView.addJavascriptBridge(bridge, name);
    }

    @Override
    public void onLoadError(String url, String message) {
        ToastUtils.show(message);
    }

    @Override
    public void onBackPressed() {
        if (builder.closeable) {
            onConfirmExit();
        }
    }

    /** Back pressed on a closeable dialog: closes it unless a subclass asks first. */
    protected void onConfirmExit() {
        dismiss();
    }

    public void close() {
        dismiss();
    }
}
