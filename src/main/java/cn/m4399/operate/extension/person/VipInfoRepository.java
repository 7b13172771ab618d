/*
 * Sends the two network requests behind the profile dialog. loadInfo posts the device and login
 * state and parses the reply into a VipInfoModel. submitInfo adds the four fields, each passed
 * through PhoneCipher.encrypt with its own key string, and posts them. Both hand the result to the
 * caller before showing a toast for the outcome.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PhoneCipher;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

class VipInfoRepository {
    private static final String INFO_URL = "https://api.example/openapiv2/vipUser-info.html";
    public static final String SET_INFO_URL = "https://api.example/openapiv2/vipUser-setInfo.html";

    void loadInfo(final ResultCallback<VipInfoModel> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getUser().state);
        HttpRequest.create().url(INFO_URL).params(params).send(
                VipInfoModel.class,
                new ResultCallback<VipInfoModel>() {
                    @Override
                    public void onResult(OperationResult<VipInfoModel> result) {
                        // The caller runs before any toast, so the dialog updates first.
                        callback.onResult(result);
                        // 607 and 608 share one fixed message, any other non-200 code shows the
                        // server's message, and 200 shows nothing.
                        if (result.getCode() == 607 || result.getCode() == 608) {
                            ToastUtils.show(ResUtils.getStringId("m4399_ope_provider_login_failed_error_known"));
                        } else if (result.getCode() != 200) {
                            ToastUtils.show(result.getMessage());
                        }
                    }
                });
    }

    void submitInfo(VipInfoModel editingInfo, final ResultCallback<JsonResult> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getUser().state);
        // Each field goes through PhoneCipher.encrypt with a different key string before it joins
        // the request.
        params.put("personal_realname", PhoneCipher.encrypt("zExv8", editingInfo.realName));
        params.put("personal_birthday", PhoneCipher.encrypt("XASQN", editingInfo.birthday));
        params.put("personal_qq", PhoneCipher.encrypt("WStHX", editingInfo.qqAccount));
        params.put("personal_phone", PhoneCipher.encrypt("TiXOU", editingInfo.phoneNo));
        HttpRequest.create().url(SET_INFO_URL).params(params).send(
                JsonResult.class,
                new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> result) {
                        // The dialog re-enables its submit view and dismisses itself on success
                        // before the toast appears.
                        callback.onResult(result);
                        // Success comes from isSuccess() here, while loadInfo tests the code
                        // directly; 607 and 608 show the submit-failed message and other failures
                        // show the server's message.
                        if (result.isSuccess()) {
                            ToastUtils.show(ResUtils.getStringId("m4399_ope_vip_info_submit_success"));
                        } else if (result.getCode() == 607 || result.getCode() == 608) {
                            ToastUtils.show(ResUtils.getStringId("m4399_ope_vip_info_submit_fail"));
                        } else {
                            ToastUtils.show(result.getMessage());
                        }
                    }
                });
    }
}
