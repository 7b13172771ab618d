/*
 * Lets a caller claim a URL with shouldIntercept and then handle its load in interceptLoad; test
 * forwards to shouldIntercept.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

import cn.m4399.operate.Predicate;

public interface UrlInterceptor extends Predicate<String> {
    boolean shouldIntercept(String url);

    @Override
    default boolean test(String url) {
        return shouldIntercept(url);
    }

    boolean interceptLoad(WebView view, String url);
}
