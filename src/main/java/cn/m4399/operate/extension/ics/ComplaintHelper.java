/*
 * Fetches a titled page address for a given page type from a remote endpoint and opens it.
 * loadGameUrl shows a progress dialog, posts the type together with the device, the current user's
 * state and a top_bar flag, and dismisses the dialog when the response arrives. Only a successful
 * result reaches the caller's callback; a failure is shown as a toast and the callback is not
 * called. showComplaintDialog uses it with the complaint type and opens a report dialog on the
 * returned page, passing the caller's extra parameters through.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 举报违规信息
 */
public class ComplaintHelper {
    /**
     * Page types sent as the type parameter; TYPE_COMPLAINT_ADD is also used by the
     * customer-service bridge to load the feedback page.
     */
    public static final String TYPE_COMPLAINT = "complaint";
    public static final String TYPE_COMPLAINT_ADD = "complaintAdd";
    private static final String GAME_URL_API = "https://m.operate-api.example/openapiv2/game-geturl.html";

    /**
     * Response handler that the request is given by class; a response counts as successful only
     * when its JSON code field is 200, and parse then copies title and url, using an empty string
     * for either when it is absent.
     */
    public static class GameUrlInfo implements JsonResponseHandler {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int statusCode, JSONObject jsonObject) {
            return jsonObject.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject jsonObject) {
            title = jsonObject.optString("title", "");
            url = jsonObject.optString("url", "");
        }
    }

    /**
     * 举报违规信息
     *
     * @param params 附加参数
     */
    public static void showComplaintDialog(final Activity activity, final Map<String, String> params) {
        loadGameUrl(activity, TYPE_COMPLAINT, new ResultCallback<GameUrlInfo>() {
            @Override
            public void onResult(OperationResult<GameUrlInfo> result) {
                // The callback runs only after a successful load, so the info is used directly;
                // the SDK version is added to the page address as an sdk_version query parameter.
                GameUrlInfo info = result.getData();
                new ReportViolationDialog(activity,
                        params,
                        info.title,
                        UrlUtils.appendQuery(info.url, "sdk_version=" + SdkContext.getSdkVersion())).show();
            }
        });
    }

    public static void loadGameUrl(final Activity activity,
                                   String type,
                                   final ResultCallback<GameUrlInfo> callback) {
        // The dialog is dismissed in the response callback on both success and failure, so it
        // stays visible until the request finishes.
        final ProgressDialog dialog = new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        dialog.show();

        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getUser().state);
        params.put("top_bar", "1");

        HttpRequest.newRequest().url(GAME_URL_API)
                .params(params)
                .execute(GameUrlInfo.class, new ResultCallback<GameUrlInfo>() {
                    @Override
                    public void onResult(OperationResult<GameUrlInfo> result) {
                        dialog.dismiss();
                        if (result.isSuccess()) {
                            callback.onResult(result);
                        } else {
                            ToastUtils.show(result.getMessage());
                        }
                    }
                });
    }
}
