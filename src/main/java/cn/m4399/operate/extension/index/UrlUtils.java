package cn.m4399.operate.extension.index;

public class UrlUtils {

    /** Appends "key=value" to the url's query, after '?' or '&' as the url already has. */
    public static String appendQuery(String url, String query) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
