package cn.m4399.operate.account;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Logout from the server, and clear data as logging out.
 */
class LogoutHelper {
    private static final String OAUTH_OUT_URL
            = "https://m.sdk.example/openapiv2/oauth-out.html";

    /**
     * Logs the given user out from the server if it is valid, then clears the local oauth state.
     *
     * @param user Old account for replacement.
     */
    static void logoutReplacedUser(AccountData user) {
        // An invalid user is not reported to the server, but the oauth state is cleared either
        // way.
        if (user.isValid()) {
            reportLogout(user);
        }

        // Clear local data
        SdkContext.getInstance().getOauthState().clear();
    }

    /**
     * Logout the current user, include the session. The SDK user will be cleared.
     *
     * @param quitGame Passed to the game's logout listener.
     */
    static void logout(boolean quitGame) {
        // Without a valid account only the game is notified; the oauth state and session are left
        // as they are.
        if (!SdkContext.getInstance().getAccountData().isValid()) {
            OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(quitGame);
            return;
        }

        // Report user to the server for logging out.
        Map<String, String> params = new HashMap<String, String>() {{
            put("device", SdkContext.getInstance().getDeviceId());
            put("state", SdkContext.getInstance().getAccountData().state);
        }};

        // Clear local data
        SdkContext.getInstance().getOauthState().clear();

        // The params were read above, before clearAccount, so the request carries the outgoing
        // account's state. The result is not waited for.
        HttpRequest.get().url(OAUTH_OUT_URL).params(params).send(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> l) {
                // Result is ignored.
            }
        });

        // Clear local data
        AccountApi.clearAccount();
        SdkContext.getInstance().getSession().close();

        // Notify game user has logged out
        OperateCenter.getInstance().getOnInitGloabListener().onUserAccountLogout(quitGame);
    }

    private static void reportLogout(AccountData user) {
        Map<String, String> params = new HashMap<String, String>() {{
            // The device id is derived from the given user's id, not from the current account.
            put("device", SdkContext.getInstance().getDeviceWithUid(user.uid));
            put("state", user.state);
        }};
        HttpRequest.get().url(OAUTH_OUT_URL).params(params).send(new ResultCallback<HttpResponse>() {
            @Override
            public void onResult(OperationResult<HttpResponse> l) {
                // Result is ignored.
            }
        });
    }

}
