package cn.m4399.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * HTTP request description: URL, optional body, headers, parameters, content type and retry flag.
 */
public final class HttpRequest extends BaseRequest {

    private String url;
    private byte[] body;
    private ArrayList<Header> headers;
    private String contentType;
    private Map<String, String> params;

    /* Whether this request may be retried. */
    private boolean allowRetry;

    public HttpRequest(String url) {
        this.url = url;
        headers = new ArrayList<Header>();
        params = new HashMap<String, String>();

        // 设置默认ContentType
        contentType = "application/x-www-form-urlencoded";
    }

    public final String getUrl() {
        return url;
    }

    public final byte[] getBody() {
        return body;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 添加http请求头
     *
     * @param header
     */
    public final void addHeader(Header header) {
        headers.add(header);
    }

    public final ArrayList<Header> getHeaders() {
        return headers;
    }

    /**
     * 添加http请求参数
     *
     * @param key   http请求参数key
     * @param value http请求参数value
     */
    public final void addParam(String key, String value) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put(key, value);
    }

    /**
     * 获取http请求参数
     *
     * @param key http请求参数key
     */
    public final String getParam(String key) {
        if (params == null) {
            return null;
        }
        return params.get(key);
    }

    public final boolean isAllowRetry() {
        return allowRetry;
    }

    /**
     * For this http request whether need to retry.
     *
     * @param allowRetry allowRetry If yes, you should set true.
     */
    public final void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }

    @Override
    public final String toString() {
        // Only the URL and headers are printed; the body and parameters are left out.
        return String.format("Url : %s,HttpHeader: %s", url, headers);
    }

    /**
     * Mixes in the "id" parameter when present, then the URL. With no id and URL hash h, the
     * result is 31 + h.
     */
    @Override
    public final int hashCode() {
        int result = 1;
        if (params != null && params.containsKey("id")) {
            result = 31 * result + params.get("id").hashCode();
        }
        result = 31 * result + (url == null ? 0 : url.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (HttpRequest.class != obj.getClass())
            return false;
        HttpRequest other = (HttpRequest) obj;
        // Arrays compare by reference here, so bodies match only if they are the same array or
        // both null. Of the parameters only "id" is compared, as in hashCode; headers, content
        // type and retry flag are not compared.
        String id = params.get("id");
        if (id == null ? other.params.get("id") != null : !id.equals(other.params.get("id")))
            return false;
        if (body == null) {
            if (other.body != null)
                return false;
        } else if (!body.equals(other.body))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }
}
