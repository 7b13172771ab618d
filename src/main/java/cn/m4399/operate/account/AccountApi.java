/*
 * Public static entry points for account operations in the SDK. login and authorize both ask
 * LoginManager for a login window, passing an agreement callback that may show the agreement
 * dialog first. login then continues into LoginManager.login, while authorize continues into
 * LoginManager.switchAccount. loginWithAccount resumes a login without any agreement step. The
 * other methods read, set or clear the current user held by SdkContext.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.User;

public class AccountApi {
    /**
     * Login type codes that callers pass as the type argument, which is handed on unchanged to
     * LoginManager.
     */
    public static final int LOGIN_TYPE_DEFAULT = 1;
    public static final int LOGIN_TYPE_WEB = 10;
    public static final int LOGIN_TYPE_GAMEBOX = 20;
    public static final int LOGIN_TYPE_CAPTCHA = 21;
    public static final int LOGIN_TYPE_REFRESH = 22;
    public static final int LOGIN_TYPE_OAUTH = 23;

    /**
     * Result code that the caller's callback receives when the user presses the agreement dialog's
     * cancel button.
     */
    public static final int ERROR_AGREEMENT_REFUSED = 24;
    /**
     * Time in milliseconds when an agreement dialog was last shown, shared by both agreement
     * callbacks. Its start value of 0 lets the first dialog pass the 2000 ms check.
     */
    static long lastAgreementShownTime = 0;
    private static final String UID_PATTERN = "[0-9]+";

    public static void clearAccount() {
        SdkContext.getInstance().clearUser();
    }

    public static void login(Activity activity, int type, final ResultCallback<AccountData> callback) {
        // The agreement callback keeps the activity, type and callback so the login can go on
        // after the user accepts.
        LoginManager.getInstance().requestLoginWindow(new ShowAgreementCallback(activity, type, callback));
    }

    public static void authorize(Activity activity, int type, final ResultCallback<AccountData> callback) {
        // Same as login, except that the retry callbacks end in LoginManager.switchAccount instead
        // of LoginManager.login.
        LoginManager.getInstance().requestLoginWindow(new ShowAgreementRetryCallback(activity, type, callback));
    }

    public static void loginWithAccount(Activity activity, AccountData account, int type,
                                        ResultCallback<AccountData> callback) {
        LoginManager.getInstance().resumeLogin(activity, account, type, callback);
    }

    /**
     * Logs the current account out; quitGame goes
     * to the game's logout listener.
     */
    public static void logout(boolean quitGame) {
        LogoutHelper.logout(quitGame);
    }

    /**
     * Accepts only a non-zero numeric uid of at most 10 digits.
     */
    public static void setUserId(String uid) {
        // For example, "abc" fails the pattern and "12345678901" (11 digits) fails the length
        // check; both show the error toast and leave the store unchanged.
        if ("0".equals(uid) || !uid.matches(UID_PATTERN) || uid.length() > 10) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_api_account_server_error"));
            return;
        }
        SdkContext.getInstance().getAccountStore().setUserId(uid);
    }

    public static User getCurrentUser() {
        return SdkContext.getInstance().getAccountStore().getUser();
    }
}
