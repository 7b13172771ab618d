package cn.m4399.operate.support.component.webview;

/**
 * Told when a page fails to load or shows one of the error titles.
 */
public interface LoadErrorListener {
    void onLoadError(String url, String message);
}
