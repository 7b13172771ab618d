/*
 * Receives the agreement text for AccountApi.login. On success it shows AgreementDialog, whose
 * answer AgreementAcceptedCallback handles, unless a dialog was shown less than 2000 ms ago. On
 * failure it goes straight to LoginManager.login with no agreement step. The activity, type and
 * callback are kept for that later login.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

final class ShowAgreementCallback implements ResultCallback<AgreementInfo> {
    final Activity activity;
    final int loginType;
    final ResultCallback callback;

    ShowAgreementCallback(Activity activity, int loginType,
                                 ResultCallback callback) {
        this.activity = activity;
        this.loginType = loginType;
        this.callback = callback;
    }

    @Override
    public void onResult(OperationResult<AgreementInfo> result) {
        if (result.isSuccess()) {
            // For example, a dialog shown at 10000 ms and a second success at 11500 ms gives 1500
            // < 2000. The second result is dropped, and its caller's callback is never called.
            if (System.currentTimeMillis() - AccountApi.lastAgreementShownTime < 2000) {
                return;
            }
            new AgreementDialog(activity, result.getData(), new AgreementAcceptedCallback(this)).show();
            // The time is recorded after show, and the retry callback reads the same shared field.
            AccountApi.lastAgreementShownTime = System.currentTimeMillis();
        } else {
            LoginManager.getInstance().login(activity, loginType, callback);
        }
    }
}
