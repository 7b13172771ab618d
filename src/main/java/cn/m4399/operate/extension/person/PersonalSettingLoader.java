/*
 * Loads the user's personal-settings summary from the server and opens PersonalSettingDialog with
 * it. fetchSettings shows a progress dialog and sends the device, the user state and top_bar=1. It
 * parses the reply into PersonalSettingInfo, which holds one SettingItem each for idcard, protocol
 * and phone. A successful reply goes to the caller's callback; on failure the progress dialog
 * closes, the server message is shown as a toast, and the callback is never called.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonResponseHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class PersonalSettingLoader {
    private static final String SETTING_URL = "https://sdk-api.example/openapiv2/oauth-userSetting.html";

    public static void open(final Activity activity) {
        fetchSettings(activity, new ResultCallback<PersonalSettingInfo>() {
            @Override
            public void onResult(OperationResult<PersonalSettingInfo> result) {
                // Only reached on success, because fetchSettings drops failures, so getData() is
                // the parsed settings.
                new PersonalSettingDialog(activity, result.getData()).show();
            }
        });
    }

    public static void fetchSettings(Activity activity, final ResultCallback<PersonalSettingInfo> callback) {
        final ProgressDialog progressDialog =
                ProgressDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));

        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkContext.getInstance().getDevice());
        // getUser() is dereferenced directly, so a null user here throws before any request is
        // sent.
        params.put("state", SdkContext.getInstance().getUser().state);
        params.put("top_bar", "1");
        HttpRequest.create().url(SETTING_URL).params(params).execute(PersonalSettingInfo.class, new ResultCallback<PersonalSettingInfo>() {
            @Override
            public void onResult(OperationResult<PersonalSettingInfo> result) {
                // Dismissed before branching, so the progress dialog closes on both outcomes.
                progressDialog.dismiss();
                if (result.isSuccess()) {
                    callback.onResult(result);
                } else {
                    ToastUtils.show(result.getMessage());
                }
            }
        });
    }

    /**
     * Holds the three setting rows. Each has a flag that records whether the server omitted that
     * row.
     */
    static class PersonalSettingInfo implements JsonResponseHandler {

        SettingItem idcard, protocol, phone;

        boolean idcardMissing, protocolMissing, phoneMissing;

        @Override
        public boolean isValid(int statusCode, JSONObject json) {
            JsonChecker checker = new JsonChecker()
                    .requireNotEmpty("result")
                    .requireValue(200, "code");
            return checker.check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Each row always gets a SettingItem, even when absent, so none of the three fields is
            // null after parse. For example, a reply without "protocol" leaves protocol with
            // all-null strings and sets protocolMissing to true.
            JSONObject jsonIdcard = json.optJSONObject("idcard");
            idcard = new SettingItem();
            if (jsonIdcard == null) {
                idcardMissing = true;
            } else {
                idcard.parse(jsonIdcard);
            }
            JSONObject jsonProtocol = json.optJSONObject("protocol");
            protocol = new SettingItem();
            if (jsonProtocol == null) {
                protocolMissing = true;
            } else {
                protocol.parse(jsonProtocol);
            }
            JSONObject jsonPhone = json.optJSONObject("phone");
            phone = new SettingItem();
            if (jsonPhone == null) {
                phoneMissing = true;
            } else {
                phone.parse(jsonPhone);
            }
        }
    }

    static class SettingItem {
        String label, statusLabel, action, url, toast, urlTitle;

        /**
         * optString returns "" for a missing key, so a parsed item holds "" rather than null; only
         * a row that is never parsed keeps null strings.
         */
        void parse(JSONObject json) {
            label = json.optString("label");
            statusLabel = json.optString("status_label");
            action = json.optString("action");
            url = json.optString("url");
            toast = json.optString("toast");
            urlTitle = json.optString("url_title");
        }
    }
}
