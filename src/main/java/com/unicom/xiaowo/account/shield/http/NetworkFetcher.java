/*
 * Performs one GET request over HTTPS or HTTP, optionally routed through a given Android Network,
 * and returns either the response body or a JSON string with code, msg and data fields describing
 * the failure. requestHttps and requestHttp follow the same path. Each reports the host, opens a
 * connection with automatic redirects off, reads a 200 body through readStream, and handles a 302
 * itself. For a 302 it scans the Location query for messageid and err_code, then follows the
 * Location by calling one of the two methods again. The messageId field is shared across these
 * nested calls on the same instance. For HTTPS, HostCheckingTrustManager adds subject checks on
 * top of platform certificate validation.
 */
package com.unicom.xiaowo.account.shield.http;

import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import com.unicom.xiaowo.account.shield.util.HostReporter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class NetworkFetcher {
    /**
     * Holds the last messageid value taken from any 302 Location on this instance, including in
     * earlier or nested calls, and is put in the data field of err_code results. Because the query
     * is scanned left to right and returns at err_code, a messageid placed after err_code is not
     * recorded for that result; data then shows the earlier value, or the initial empty string.
     */
    private String messageId = "";

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
     * default charset. Returns null if any read fails. Both streams are closed in finally, so the
     * caller's input stream is unusable afterwards.
     */
    private String readStream(InputStream inputStream) {
        ByteArrayOutputStream out = null;
        String str = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (true) {
                // read returns -1 only at end of stream and may fill less than the buffer, so only
                // count bytes are written.
                count = inputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
            str = new String(out.toByteArray());
        } catch (Exception e) {
            // read failure: null is returned
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        // Still null here when an exception was thrown before the bytes were decoded.
        return str;
    }

    /**
     * Returns the body for a 200 with non-empty content, the result of following a 302, or a JSON
     * error string. Returns null only if building the error JSON itself fails. Errors are rethrown
     * after the connection is closed.
     */
    public String requestHttps(final String urlString, HashMap<String, String> heads, Network network) {
        String host = urlString;
        try {
            URL url = new URL(urlString);
            host = "https://" + url.getHost();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        // Reported before any connection attempt, so hosts of failed requests are reported too.
        HostReporter.report(host);
        HttpsURLConnection httpConnection = null;
        String str;
        try {
            // A fresh TLS context per call whose only trust manager is HostCheckingTrustManager,
            // given the full URL rather than just its host.
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[]{new HostCheckingTrustManager(urlString)},
                    new SecureRandom());
            URL urlrs = new URL(urlString);
            // Network.openConnection needs API 21, so older devices or a null network use default
            // routing.
            if (network == null || Build.VERSION.SDK_INT < 21) {
                httpConnection = (HttpsURLConnection) urlrs.openConnection();
            } else {
                httpConnection = (HttpsURLConnection) network.openConnection(urlrs);
            }
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(false);
            httpConnection.setUseCaches(false);
            // Redirects are handled by hand below so the Location query can be inspected before
            // following it.
            httpConnection.setInstanceFollowRedirects(false);
            // Both connect and read time out after 2000 ms, and each followed redirect gets its
            // own timeouts.
            httpConnection.setReadTimeout(2000);
            httpConnection.setConnectTimeout(2000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
            // The platform default verifier must pass first. Then, when the requested URL contains
            // the authentication domain, the certificate's hostname must contain it as well.
            httpConnection.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                        return false;
                    }
                    if (urlString.contains("shield-auth.example") && !hostname.contains("shield-auth.example")) {
                        return false;
                    }
                    return true;
                }
            });
            // Caller headers are set first. addRequestProperty then appends the Connection value
            // rather than replacing one the caller gave.
            if (heads != null) {
                for (String key : heads.keySet()) {
                    httpConnection.setRequestProperty(key, heads.get(key));
                }
            }
            httpConnection.addRequestProperty("Connection", "keep-alive");
            httpConnection.connect();
            if (httpConnection.getResponseCode() == 200) {
                String response = readStream(httpConnection.getInputStream());
                // An empty body and a failed read (null) both map to 10012. This path falls
                // through to the disconnect after the branch chain.
                if (TextUtils.isEmpty(response)) {
                    JSONObject jobj = new JSONObject();
                    jobj.put("code", 10012);
                    jobj.put("msg", "10012");
                    jobj.put("data", host);
                    str = jobj.toString();
                } else {
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                    return response;
                }
            } else if (httpConnection.getResponseCode() == 302) {
                String locationurl = httpConnection.getHeaderField("Location");
                if (!TextUtils.isEmpty(locationurl)) {
                    String[] temps = locationurl.split("\\?");
                    if (!(temps == null || temps.length != 2 || temps[1] == null)) {
                        String[] kvs = temps[1].split("&");
                        if (kvs != null) {
                            for (int i = 0; i < kvs.length; i++) {
                                // The matches use contains, not a prefix, so a key that merely
                                // ends in messageid or err_code also matches.
                                if (kvs[i].contains("messageid=")) {
                                    String[] encTemp = kvs[i].split("=");
                                    if (encTemp.length == 2) {
                                        this.messageId = encTemp[1];
                                    }
                                }
                                if (kvs[i].contains("err_code=")) {
                                    String[] tempss = kvs[i].split("=");
                                    if (tempss.length == 2) {
                                        String err_code = tempss[1];
                                        JSONObject jobjc = new JSONObject();
                                        // err_code values -1, -2, -4, -5, -10 and -11 map to codes
                                        // 10014 through 10019 in that order. Any other value, e.g.
                                        // "-3", gives 10020 with the raw value appended to msg.
                                        if (err_code.equals("-1")) {
                                            jobjc.put("code", 10014);
                                            jobjc.put("msg", "ret_url长度超限(最大1024)");
                                        } else if (err_code.equals("-2")) {
                                            jobjc.put("code", 10015);
                                            jobjc.put("msg", "公网IP校验错误(未匹配到省分信息)");
                                        } else if (err_code.equals("-4")) {
                                            jobjc.put("code", 10016);
                                            jobjc.put("msg", "缺失APPID");
                                        } else if (err_code.equals("-5")) {
                                            jobjc.put("code", 10017);
                                            jobjc.put("msg", "当前省分暂不支持取号");
                                        } else if (err_code.equals("-10")) {
                                            jobjc.put("code", 10018);
                                            jobjc.put("msg", "系统内部错误");
                                        } else if (err_code.equals("-11")) {
                                            jobjc.put("code", 10019);
                                            jobjc.put("msg", "私网IP校验错误");
                                        } else {
                                            jobjc.put("code", 10020);
                                            jobjc.put("msg", "未知错误" + err_code);
                                        }
                                        jobjc.put("data", this.messageId);
                                        str = jobjc.toString();
                                        if (httpConnection != null) {
                                            httpConnection.disconnect();
                                        }
                                        return str;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                    if (locationurl.startsWith("https")) {
                        // Headers are not carried over to the next hop, and any further 302 nests
                        // another call on this same instance.
                        str = requestHttps(locationurl, null, network);
                        if (httpConnection != null) {
                            httpConnection.disconnect();
                        }
                        return str;
                    }
                    str = requestHttp(locationurl, null, network);
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                    return str;
                }
                // A 302 with an empty or missing Location becomes 10013 with the host as data.
                JSONObject jsonObj2 = new JSONObject();
                jsonObj2.put("code", 10013);
                jsonObj2.put("msg", "无跳转地址");
                jsonObj2.put("data", host);
                str = jsonObj2.toString();
            } else {
                // Any status other than 200 or 302 becomes 10010, with the status appended to msg.
                JSONObject jsonObj1 = new JSONObject();
                jsonObj1.put("code", 10010);
                jsonObj1.put("msg", "https状态码" + httpConnection.getResponseCode());
                jsonObj1.put("data", host);
                str = jsonObj1.toString();
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                return str;
            }
            // Reached only from the empty-200 and no-Location branches, where the connection was
            // already opened.
            if (httpConnection == null) {
                return str;
            }
            httpConnection.disconnect();
            return str;
        } catch (Exception e) {
            try {
                JSONObject jsonObj3 = new JSONObject();
                jsonObj3.put("code", 10011);
                jsonObj3.put("msg", "https异常" + e.getMessage());
                jsonObj3.put("data", host);
                str = jsonObj3.toString();
                if (httpConnection == null) {
                    return str;
                }
                httpConnection.disconnect();
                return str;
            } catch (Exception ex) {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                return null;
            } catch (Error err) {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                throw err;
            }
        } catch (Error err) {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            throw err;
        }
    }

    /**
     * Same flow and result codes as requestHttps, but with no custom TLS setup, so any https hop
     * reached here uses platform defaults. The 10012, 10013 and 10010 JSON and the 302 parsing
     * match line for line.
     */
    public String requestHttp(String urlStr, HashMap<String, String> heads, Network network) {
        String host = urlStr;
        try {
            URL url = new URL(urlStr);
            host = "http://" + url.getHost();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        HostReporter.report(host);
        HttpURLConnection httpConnection = null;
        String str = null;
        try {
            URL url = new URL(urlStr);
            // Same routing rule as in requestHttps: a bound network is used only from API 21 on.
            if (network == null || Build.VERSION.SDK_INT < 21) {
                httpConnection = (HttpURLConnection) url.openConnection();
            } else {
                httpConnection = (HttpURLConnection) network.openConnection(url);
            }
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(false);
            httpConnection.setUseCaches(false);
            // Manual redirect handling, as in requestHttps, lets the Location query be inspected
            // for messageid and err_code.
            httpConnection.setInstanceFollowRedirects(false);
            httpConnection.setReadTimeout(2000);
            httpConnection.setConnectTimeout(2000);
            httpConnection.setRequestMethod("GET");
            if (heads != null) {
                for (String key : heads.keySet()) {
                    httpConnection.setRequestProperty(key, heads.get(key));
                }
            }
            httpConnection.addRequestProperty("Connection", "keep-alive");
            httpConnection.connect();
            if (httpConnection.getResponseCode() == 200) {
                String response = readStream(httpConnection.getInputStream());
                // Empty or unreadable body becomes 10012, then the connection is closed after the
                // branch chain.
                if (TextUtils.isEmpty(response)) {
                    JSONObject jobj = new JSONObject();
                    jobj.put("code", 10012);
                    jobj.put("msg", "10012");
                    jobj.put("data", host);
                    str = jobj.toString();
                } else {
                    str = response;
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                    return str;
                }
            } else if (httpConnection.getResponseCode() == 302) {
                String locationurl = httpConnection.getHeaderField("Location");
                if (!TextUtils.isEmpty(locationurl)) {
                    // Same single-"?" rule as in requestHttps: a Location with no query or with
                    // two "?" skips straight to following the redirect.
                    String[] temps = locationurl.split("\\?");
                    if (!(temps == null || temps.length != 2 || temps[1] == null)) {
                        String[] kvs = temps[1].split("&");
                        if (kvs != null) {
                            for (int i = 0; i < kvs.length; i++) {
                                if (kvs[i].contains("messageid=")) {
                                    String[] encTemp = kvs[i].split("=");
                                    if (encTemp.length == 2) {
                                        // Writes the shared field, so a later err_code in this
                                        // call or a deeper nested call reports this value.
                                        this.messageId = encTemp[1];
                                    }
                                }
                                if (kvs[i].contains("err_code=")) {
                                    String[] tempss = kvs[i].split("=");
                                    if (tempss.length == 2) {
                                        String err_code = tempss[1];
                                        JSONObject jobjc = new JSONObject();
                                        // Same mapping as in requestHttps, from -1, -2, -4, -5,
                                        // -10 and -11 to 10014 through 10019, with 10020 for
                                        // anything else.
                                        if (err_code.equals("-1")) {
                                            jobjc.put("code", 10014);
                                            jobjc.put("msg", "ret_url长度超限(最大1024)");
                                        } else if (err_code.equals("-2")) {
                                            jobjc.put("code", 10015);
                                            jobjc.put("msg", "公网IP校验错误(未匹配到省分信息)");
                                        } else if (err_code.equals("-4")) {
                                            jobjc.put("code", 10016);
                                            jobjc.put("msg", "缺失APPID");
                                        } else if (err_code.equals("-5")) {
                                            jobjc.put("code", 10017);
                                            jobjc.put("msg", "当前省分暂不支持取号");
                                        } else if (err_code.equals("-10")) {
                                            jobjc.put("code", 10018);
                                            jobjc.put("msg", "系统内部错误");
                                        } else if (err_code.equals("-11")) {
                                            jobjc.put("code", 10019);
                                            jobjc.put("msg", "私网IP校验错误");
                                        } else {
                                            jobjc.put("code", 10020);
                                            jobjc.put("msg", "未知错误" + err_code);
                                        }
                                        jobjc.put("data", this.messageId);
                                        str = jobjc.toString();
                                        if (httpConnection != null) {
                                            httpConnection.disconnect();
                                        }
                                        return str;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                    if (locationurl.toLowerCase().startsWith("https")) {
                        str = requestHttps(locationurl, null, network);
                        if (httpConnection != null) {
                            httpConnection.disconnect();
                        }
                        return str;
                    }
                    // Any other scheme, including plain http, is followed here with no headers.
                    str = requestHttp(locationurl, null, network);
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                    return str;
                }
                JSONObject jsonObj2 = new JSONObject();
                jsonObj2.put("code", 10013);
                jsonObj2.put("msg", "无跳转地址");
                jsonObj2.put("data", host);
                str = jsonObj2.toString();
            } else {
                JSONObject jsonObj1 = new JSONObject();
                jsonObj1.put("code", 10010);
                // The msg prefix is the same text as in requestHttps, so http and https status
                // failures read alike apart from data.
                jsonObj1.put("msg", "https状态码" + httpConnection.getResponseCode());
                jsonObj1.put("data", host);
                str = jsonObj1.toString();
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                return str;
            }
            // Only the empty-200 and no-Location branches fall through to here.
            if (httpConnection == null) {
                return str;
            }
            httpConnection.disconnect();
            return str;
        } catch (Exception e) {
            try {
                JSONObject jsonObj3 = new JSONObject();
                jsonObj3.put("code", 10011);
                // The msg prefix differs from requestHttps, which lets callers tell the two
                // exception paths apart.
                jsonObj3.put("msg", "http异常" + e.getMessage());
                jsonObj3.put("data", host);
                str = jsonObj3.toString();
                if (httpConnection == null) {
                    return str;
                }
                httpConnection.disconnect();
                return str;
            } catch (Exception ex) {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                // Null here means the error JSON could not be built, not that the server returned
                // nothing.
                return null;
            } catch (Error err) {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                throw err;
            }
        } catch (Error err) {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            throw err;
        }
    }

    /**
     * Validates the chain against the platform trust store, then additionally requires
     * the expected subject for the authentication host.
     */
    class HostCheckingTrustManager implements X509TrustManager {
        /**
         * Holds the full request URL, and the domain test in checkServerTrusted runs against that
         * whole string.
         */
        private String host = "";

        public HostCheckingTrustManager(String host) {
            this.host = host;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        /**
         * Runs every X509 trust manager from the default factory over the chain. It then checks
         * each certificate's validity dates against the current time. For URLs containing the
         * authentication domain, the leaf subject DN must contain both the domain and the
         * organisation name. Any failure, including an empty chain at chain[0], is rethrown as a
         * generic "bad certificate". In requestHttps that surfaces as result 10011.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system default trust store.
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                    }
                }

                // checkValidity throws for a certificate that is expired or not yet valid, and
                // every element of the chain is checked, not only the leaf.
                int len = chain.length;
                for (int i = 0; i < len; i++) {
                    chain[i].checkValidity();
                }
                String dName = chain[0].getSubjectDN().getName();
                // Other hosts need only the platform and date checks above.
                if (!host.contains("shield-auth.example")) {
                    return;
                }
                if (!dName.contains("shield-auth.example") || !dName.contains("Example Holdings")) {
                    throw new java.security.cert.CertificateException("bad certificate");
                }
            } catch (Exception e) {
                throw new java.security.cert.CertificateException("bad certificate");
            }
        }

        /**
         * Reports no accepted issuers.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
