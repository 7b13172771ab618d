/*
 * Hosts a WebView inside an inflated layout that also holds a progress bar, configures it, and
 * pairs it with an AlWebViewClient and an AlWebChromeClient. Those clients read this view's
 * package-visible url, loadErrorListener and downloader. Callers load through loadUrlWithHandlers
 * or loadUrlWithHeaders, which record the initial url and error listener and hand the interceptors
 * to the client before loading; the clients then report failures through the listener. Script
 * calls go through javascript: urls. Detaching from the window calls reset, which swaps in plain
 * clients and releases the custom one.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.DownloadTaskManager;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;

import java.util.HashMap;
import java.util.Map;

public class AlWebView extends RelativeLayout {

    public static final String BLANK_URL = "about:blank";

    private WebView webView;
    private AlWebViewClient webViewClient;
    /**
     * Read by the clients: loadErrorListener receives load failures, downloader takes .apk links,
     * and url is the first page of the last handled load, used to clear history and to decide back
     * navigation.
     */
    LoadErrorListener loadErrorListener;
    DownloadTaskManager downloader;
    String url;

    public AlWebView(Context context) {
        super(context);
        init(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // inflate layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout must contain the WebView id and the progress bar id that later
        // lookups depend on.
        inflater.inflate(ResUtils.getLayoutId("m4399_ope_support_webview_layout"), this);
        initWebView();
    }

    private void initWebView() {
        // 监听返回动作, 将其传递给 WebView
        webView = findViewById(ResUtils.getIdId("m4399_native_webview"));
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A back key press steps back in page history only when history exists and the
                // network is available; otherwise returning false lets the key pass on to the
                // host.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack() && ActivityUtils.isNetworkAvailable()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Kept in a field so later loads can pass interceptors to it and reset can release it.
        webViewClient = new AlWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new AlWebChromeClient(this));

        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Below KITKAT, images start switched off; AlWebViewClient.onPageFinished turns them on
        // once a page has loaded.
        settings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        appendUserAgent(OperateSdk.getOptions().userAgent);
    }


    /**
     * Loads without touching url, the error listener or the interceptors, so whatever the last
     * handled load set stays in effect.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadUrlWithHandlers(String url, LoadErrorListener loadErrorListener,
                                    UrlInterceptor... interceptors) {
        this.url = url;
        this.loadErrorListener = loadErrorListener;
        webViewClient.setInterceptors(interceptors);
        final Map<String, String> headers = new HashMap<>();
        webView.loadUrl(url, headers);
    }

    public void loadUrlWithHeaders(String url, Map<String, String> headers,
                                   LoadErrorListener loadErrorListener,
                                   UrlInterceptor... interceptors) {
        this.url = url;
        this.loadErrorListener = loadErrorListener;
        webViewClient.setInterceptors(interceptors);
        webView.loadUrl(url, headers);
    }

    public void loadUrlAndClearHistory(String url) {
        webView.loadUrl(url);
        // 1s 之后清空历史记录
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public void setDownloader(DownloadTaskManager downloader) {
        // The same object serves as the WebView's download listener and as the downloader
        // AlWebViewClient uses for .apk links.
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptBridge(Object obj, String interfaceName) {
        webView.addJavascriptInterface(obj, interfaceName);
    }

    /** Other names callers use for {@link #addJavascriptBridge}. */
    public void addJavascriptInterface(Object obj, String interfaceName) {
        addJavascriptBridge(obj, interfaceName);
    }

    public void addJsInterface(Object obj, String interfaceName) {
        addJavascriptBridge(obj, interfaceName);
    }

    public void addInterface(Object obj, String interfaceName) {
        addJavascriptBridge(obj, interfaceName);
    }

    public void bind(Object obj, String interfaceName) {
        addJavascriptBridge(obj, interfaceName);
    }

    /** Runs a "javascript:" url in the page. */
    public void evaluateJs(String script) {
        webView.loadUrl(script);
    }

    public void evaluate(String script) {
        evaluateJs(script);
    }

    public void callJs(String method, Object... args) {
        // For example, callJs("f", 1, "a'b", null) loads javascript:window.f(1,'a\'b',undefined);
        // numbers go in unquoted, null becomes undefined and other values become quoted strings.
        final StringBuilder argSet = new StringBuilder();
        boolean extraArgs = args != null && args.length > 0;
        if (extraArgs) {
            for (Object arg : args) {
                if (arg == null) {
                    arg = "undefined";
                } else if (!(arg instanceof Number)) {
                    // 转义反斜杠和引号, 避免参数破坏 JS 语句
                    arg = "'" + String.valueOf(arg).replace("\\", "\\\\").replace("'", "\\'") + "'";
                }

                if (argSet.length() > 0) {
                    argSet.append(",").append(arg);
                } else {
                    argSet.append(arg);
                }
            }
            webView.loadUrl(String.format("javascript:window.%s(%s);", method, argSet.toString()));
        } else {
            // With no arguments or a null array, the call is javascript:window.method();.
            webView.loadUrl(String.format("javascript:window.%s();", method));
        }
    }

    public void setWebViewClient(AlWebViewClient webViewClient) {
        // The field is replaced too, so later setInterceptors calls and reset reach the new
        // client.
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        webView.setWebChromeClient(webChromeClient);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Back is allowed only away from the blank page and the initial url, and only when history
     * exists; currentUrl must not be null because equals is called on it.
     */
    public boolean canGoBackInPage(String currentUrl) {
        return !currentUrl.equals(BLANK_URL)
                && !currentUrl.equals(url)
                && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void appendUserAgent(String appendedUa) {
        if (!TextUtils.isEmpty(appendedUa)) {
            String previous = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(
                    TextUtils.isEmpty(previous) ? appendedUa : previous + " " + appendedUa);
        }
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void clearWebData() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies remain accepted; only the stored session and persistent cookies are removed.
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    public void reset() {
        // Plain clients are installed before the custom client is released, so no callback reaches
        // a client whose references are cleared.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
        loadErrorListener = null;
    }

    /**
     * Reports pages whose title marks them as error pages and moves the progress bar, reading url
     * and loadErrorListener from the AlWebView it holds.
     */
    public static class AlWebChromeClient extends WebChromeClient {

        private String[] mErrorTitle;
        private final AlWebView mAlWebView;

        public AlWebChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        private String[] errorTitles() {
            // The error titles are read from resources on first use and then kept.
            if (mErrorTitle == null) {
                mErrorTitle = ResUtils.getResources().getStringArray(ResUtils.getArrayId("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onReceivedTitle(WebView view, final String title) {
            super.onReceivedTitle(view, title);
            Logger.e("onReceivedTitle: %s, %s", title, mAlWebView.url);

            final LoadErrorListener loadErrorListener = mAlWebView.loadErrorListener;
            if (loadErrorListener != null && title != null) {
                // 发现页面加载为错误页的情况下, 显示错误提示
                for (String error : errorTitles()) {
                    // A title containing any of the error titles is reported once, and then the
                    // blank page replaces the error page; the break stops after the first match.
                    if (title.contains(error)) {
                        loadErrorListener.onLoadError(mAlWebView.url, title);
                        view.loadUrl(BLANK_URL);
                        break;
                    }
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Looked up on each change, the bar receives the 0 to 100 progress value.
            SmoothProgressBar spbProgressBar = mAlWebView.findViewById(ResUtils.getIdId("m4399_smooth_progress_bar"));
            spbProgressBar.changeProgress(progress, true);
            super.onProgressChanged(view, progress);
        }
    }
}
