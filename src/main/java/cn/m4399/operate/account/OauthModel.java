/*
 * Holds the parsed response of the oauth endpoint. parseResponse reads the code and message and
 * accepts a fixed set of codes. applyResponse then fills only the fields that code carries: a
 * user, verification data, sync dialog text or login URLs. needsVerify and needsSyncUi group the
 * codes for callers, and isSuccess marks the codes that carry a ready user.
 */
package cn.m4399.operate.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.account.verify.VerifyInfo;
import cn.m4399.operate.support.network.JsonResponseHandler;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The mapping data structure of oauth API.
 */
public class OauthModel implements JsonResponseHandler, Serializable {
    /**
     * 101, 103 and 104 group into needsVerify, and 102 and 10219 into needsSyncUi.
     */
    private static final int CODE_VERIFY = 101;
    private static final int CODE_SYNC_UI = 102;
    private static final int CODE_BIND_CONFIRM = 10219;
    private static final int CODE_VERIFY_SMS = 103;
    public static final int CODE_VERIFY_WEB = 104;

    int code;
    AccountData user;
    VerifyInfo verifyModel;
    SyncUiModel syncUiModel;
    /**
     * The four login URLs are filled only for codes 607 and 608 and stay null for every other
     * code.
     */
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;
    String message;

    /**
     * Only 100 and 200 count; the other accepted codes are valid answers that still need a further
     * step.
     */
    public boolean isSuccess() {
        return code == 100
                || code == 200;
    }

    /**
     * Returns true only for the nine codes listed; any other code, including a missing one, which
     * optInt reads as 0, returns false.
     */
    @Override
    public boolean parseResponse(int statusCode, JSONObject response) {
        code = response.optInt("code");
        message = response.optString("message");

        return code == 200
                || code == 100
                || code == CODE_VERIFY
                || code == CODE_SYNC_UI
                || code == CODE_BIND_CONFIRM
                || code == CODE_VERIFY_SMS
                || code == CODE_VERIFY_WEB
                || code == 607
                || code == 608;
    }

    /**
     * Always replaces user with a fresh AccountData, so user is not null after this. For 103, 104,
     * 607, 608 and unknown codes it stays empty.
     */
    @Override
    public void applyResponse(JSONObject response) {
        user = new AccountData();
        switch (code) {
            case 100:
            case 200:
                user.fromJson(response);
                break;
            case CODE_VERIFY:
                // For 101, 102 and 10219 the user sits under a nested user object; for 100 and 200
                // it is read from the top level.
                JSONObject verifyUser = response.optJSONObject("user");
                if (verifyUser != null) {
                    user.fromJson(verifyUser);
                }
                verifyModel = new VerifyInfo();
                verifyModel.parse(response, message);
                break;
            case CODE_SYNC_UI:
                JSONObject syncUser = response.optJSONObject("user");
                if (syncUser != null) {
                    user.fromJson(syncUser);
                }
                syncUiModel = new SyncUiModel();
                JSONObject config = response.optJSONObject("config");
                if (config != null) {
                    syncUiModel.parse(config);
                }
                break;
            case CODE_VERIFY_SMS:
            case CODE_VERIFY_WEB:
                verifyModel = new VerifyInfo();
                verifyModel.parse(response, message);
                break;
            // Parsed like 102, so needsSyncUi treats both the same and shows the sync dialog.
            case CODE_BIND_CONFIRM:
                JSONObject bindUser = response.optJSONObject("user");
                if (bindUser != null) {
                    user.fromJson(bindUser);
                }
                syncUiModel = new SyncUiModel();
                JSONObject sync = response.optJSONObject("config");
                if (sync != null) {
                    syncUiModel.parse(sync);
                }
                break;
            // These codes carry no user. They supply the main and backup URLs for web and phone
            // login that LoginManager validates and opens.
            case 607:
            case 608:
                webMainUrl = response.optString("login_url");
                webBackupUrl = response.optString("login_url_backup");
                smsMainUrl = response.optString("login_url_phone");
                smsBackupUrl = response.optString("login_url_backup_phone");
                break;
            default:
                break;
        }
    }

    public boolean needsVerify() {
        return code == CODE_VERIFY
                || code == CODE_VERIFY_SMS
                || code == CODE_VERIFY_WEB;
    }

    public boolean needsSyncUi() {
        return code == CODE_SYNC_UI
                || code == CODE_BIND_CONFIRM;
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuilder sb = new StringBuilder("OauthModel{");
        sb.append(", code=").append(code);
        sb.append(", user=").append(user);
        sb.append(", verifyModel=").append(verifyModel);
        sb.append(", syncUiModel=").append(syncUiModel);
        sb.append(", webMainUrl='").append(webMainUrl).append('\'');
        sb.append(", webBackupUrl='").append(webBackupUrl).append('\'');
        sb.append(", smsMainUrl='").append(smsMainUrl).append('\'');
        sb.append(", smsBackupUrl='").append(smsBackupUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Text for the sync dialog; every field defaults to an empty string when the config omits it.
     */
    static class SyncUiModel implements Serializable {
        String title;
        String content;
        String account;
        String nickname;
        String buttonName;

        void parse(JSONObject response) {
            title = response.optString("title", "");
            content = response.optString("content", "");
            account = response.optString("account", "");
            nickname = response.optString("nickname", "");

            JSONObject button = response.optJSONObject("btn_ok");
            if (button != null) {
                buttonName = button.optString("name", "");
            }
            // A button name that is missing or empty falls back to the localized confirm text, so
            // the button is never blank.
            if (TextUtils.isEmpty(buttonName)) {
                buttonName = ResUtils.getStringById(ResUtils.getStringId("m4399_action_confirm"));
            }
        }
    }

}
