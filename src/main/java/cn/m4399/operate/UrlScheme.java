/*
 * Maps a URL to the first constant whose scheme it starts with. Empty URLs and URLs with no match
 * give None.
 */
package cn.m4399.operate;

import android.text.TextUtils;

public enum UrlScheme {
    None("none"),

    WapPay("js://wappay"),

    Update("js://update");

    private String scheme;

    UrlScheme(String scheme) {
        this.scheme = scheme;
    }

    public static UrlScheme fromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return None;
        }

        // None's "none" prefix is checked first, so a URL starting with "none" also maps to None.
        for (UrlScheme s : UrlScheme.values()) {
            if (url.startsWith(s.scheme)) {
                return s;
            }
        }

        return None;
    }
}
