/*
 * Provides two static network calls for phone binding. bindPhone shows a loading dialog and asks
 * the server for the binding page URL. On 200 it opens BindPhoneFragment inside OperateActivity.
 * On 201 it reports "already bound" to the given listener, and on any other code it reports
 * failure. checkPhoneBindState queries the user's bind state and maps the response to an int for
 * its listener: 1 bound, 2 not bound, 0 for code 606, -1 network error, -2 any other error.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class BindPhoneHelper {

    private static final String GET_URL_API = "https://api.example/openapiv2/oauth-geturl.html";
    private static final String USER_INFO_CHECK_API =
            "https://api.example/openapiv2/oauth-userInfoCheck.html";
    private static final String BIND_PHONE_TYPE = "SAFE_BIND_PHONE";

    public static void bindPhone(final Activity activity,
            final OperateCenter.OnPhoneBindResultListener listener) {
        // An invalid activity returns silently: no dialog, no request and no listener call.
        if (!ActivityUtils.isValid(activity)) {
            return;
        }
        final ProgressDialog dialog =
                new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        // Shown before the request and dismissed first thing in the callback, whatever the
        // response code.
        dialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().state);
        // The same fixed type value is sent on every bind request.
        params.put("type", BIND_PHONE_TYPE);
        HttpRequest.newRequest().url(GET_URL_API)
                .params(params)
                .execute(JsonResult.class, new ResultCallback<JsonResult>() {

                    @Override
                    public void onResult(OperationResult<JsonResult> response) {
                        dialog.dismiss();
                        // On 200 the passed listener is not called here. The result later arrives
                        // through the SDK-held listener when BindPhoneFragment is destroyed. The
                        // page URL comes from the "url" field of the nested data object.
                        if (response.getCode() == 200) {
                            // 获取到 URL，打开绑定手机页面。
                            HtmlFullScreenFragment54.newBuilder()
                                    .fragment(BindPhoneFragment.class)
                                    .url(response.getData().getData().optString("url"))
                                    .mode(2)
                                    .start(activity, OperateActivity.class);

                        } else if (response.getCode() == BindPhoneFragment.STATUS_ALREADY_BOUND) {
                            // 已绑定，直接返回绑定成功
                            listener.onPhoneBindResult(BindPhoneFragment.RESULT_BOUND,
                                    ResUtils.getStringById(
                                            ResUtils.getStringId("m4399_ope_bind_phone_has_bound")
                                    ));

                        } else {
                            // 返回绑定失败
                            listener.onPhoneBindResult(BindPhoneFragment.RESULT_FAILED,
                                    ResUtils.getStringById(
                                            ResUtils.getStringId("m4399_network_error_normal")));
                        }
                    }

                });
    }

    /**
     * Needs no activity and shows no dialog; the outcome is delivered only through the listener.
     */
    public static void checkPhoneBindState(final OperateCenter.OnCheckPhoneBindStateListener
            listener) {
        Map<String, String> params = new HashMap<>();
        params.put("state", SdkContext.getInstance().getAccount().state);
        HttpRequest.newRequest().url(USER_INFO_CHECK_API).params(params).execute(JsonResult.class, new
                ResultCallback<JsonResult>() {

                    @Override
                    public void onResult(OperationResult<JsonResult> response) {
                        if (response.getCode() == 200) {
                            // Only the exact string "1" counts as bound. A missing field gives ""
                            // from optString, so it maps to 2 (not bound).
                            boolean isBound = "1".equals(response.getData().getData().optString
                                    ("bind_phone"));
                            listener.onCheckPhoneBindState(isBound ? 1 : 2, response.getMessage());
                        } else if (response.getCode() == 606) {
                            // 606 单独回调状态 0
                            listener.onCheckPhoneBindState(0, response.getMessage());
                        } else {
                            // Example: a request that fails to connect gives -1; a server error
                            // such as code 500 gives -2. Both pass along the response message.
                            listener.onCheckPhoneBindState(response.isNetworkError() ? -1 : -2,
                                    response.getMessage());
                        }
                    }

                });
    }
}
