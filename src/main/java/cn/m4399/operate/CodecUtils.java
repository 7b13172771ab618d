package cn.m4399.operate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CodecUtils {

    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(e.getMessage());

            return url;
        }
    }

    public static String base64Encode(CharSequence content) {
        return Base64.encodeToString(content.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Concatenates the elements (null as empty) and Base64-encodes the result.
     *
     * @param mix the elements to join into the plain text
     * @return the encoded text
     */
    public static String concatAndEncode(Object... mix) {
        StringBuilder plaintext = new StringBuilder();
        for (Object o : mix) plaintext.append(o == null ? "" : o);

        return base64Encode(plaintext.toString());
    }
}
