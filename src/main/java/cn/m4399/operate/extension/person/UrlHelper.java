/*
 * Resolves the web page URL for an account action type, such as "BIND_PHONE" or "CHANGE_PASSWORD",
 * from the server. fetch shows a progress dialog and calls requestUrl. requestUrl posts the
 * device, the user state, the type and top_bar=1. On success it passes the main and backup URLs to
 * PhoneCipher.pickUrl, which delivers the URL to the callback; on failure it converts the failed
 * result to a String-typed result. fetch closes the progress dialog before forwarding either
 * outcome to its caller.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PhoneCipher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonResponseHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class UrlHelper {
    private static final String GET_URL_API = "https://sdk-api.example/openapiv2/oauth-geturl.html";

    public static void fetch(final Activity activity,
                            final String type,
                            final ResultCallback<String> callback) {
        // When the activity is not alive, the method returns silently and never invokes the
        // callback, so callers show neither a dialog nor a toast.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }

        final ProgressDialog progressDialog =
                new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        progressDialog.show();

        requestUrl(type, new ResultCallback<String>() {
            @Override
            public void onResult(OperationResult<String> result) {
                // The isShowing check skips the dismiss when the progress dialog is no longer
                // showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                callback.onResult(result);
            }
        });
    }

    private static void requestUrl(String type, final ResultCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkContext.getInstance().getDevice());
        // getUser() is dereferenced directly, so a null user throws here.
        params.put("state", SdkContext.getInstance().getUser().state);
        params.put("type", type);
        params.put("top_bar", "1");

        HttpRequest.create()
                .url(GET_URL_API).params(params)
                .execute(UrlResult.class, new ResultCallback<UrlResult>() {
                    @Override
                    public void onResult(OperationResult<UrlResult> result) {
                        if (result.isSuccess()) {
                            // Both URLs go to PhoneCipher.pickUrl together with the callback,
                            // which leaves delivering the result to pickUrl.
                            PhoneCipher.pickUrl(callback, result.getData().url, result.getData().urlBackup);
                        } else {
                            // Converts the failed UrlResult outcome into an
                            // OperationResult<String> so it matches the caller's callback type.
                            callback.onResult(new OperationResult<>(result));
                        }
                    }
                });
    }

    public static class UrlResult implements JsonResponseHandler {
        String url, urlBackup;

        @Override
        public boolean isValid(int statusCode, JSONObject json) {
            // Checks HTTP 200 and the body's "code" 200. A missing "url" or "url_backup" parses
            // to "".
            return statusCode == 200 && json != null && json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            url = result.optString("url");
            urlBackup = result.optString("url_backup");
        }
    }
}
