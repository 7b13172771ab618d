/*
 * Same as ShowAgreementCallback but for AccountApi.authorize. Accepting, through
 * AgreementRetryAcceptedCallback, leads to LoginManager.switchAccount. A failed agreement result
 * calls switchAccount directly. The 2000 ms check uses the same field as the login path, so a
 * dialog shown by either path holds back the other.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

final class ShowAgreementRetryCallback implements ResultCallback<AgreementInfo> {
    final Activity activity;
    final int loginType;
    final ResultCallback callback;

    ShowAgreementRetryCallback(Activity activity, int loginType,
                                      ResultCallback callback) {
        this.activity = activity;
        this.loginType = loginType;
        this.callback = callback;
    }

    @Override
    public void onResult(OperationResult<AgreementInfo> result) {
        if (result.isSuccess()) {
            // A success within 2000 ms of the last dialog is dropped, and the stored callback is
            // never called for it.
            if (System.currentTimeMillis() - AccountApi.lastAgreementShownTime < 2000) {
                return;
            }
            new AgreementDialog(activity, result.getData(), new AgreementRetryAcceptedCallback(this)).show();
            AccountApi.lastAgreementShownTime = System.currentTimeMillis();
        } else {
            // Without agreement text, the account switch goes ahead with no dialog.
            LoginManager.getInstance().switchAccount(activity, loginType, callback);
        }
    }
}
