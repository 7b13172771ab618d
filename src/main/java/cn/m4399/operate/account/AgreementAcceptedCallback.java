/*
 * Handles the user's answer from the agreement dialog opened by ShowAgreementCallback. On accept
 * it continues with LoginManager.login, using the activity, type and callback stored in that
 * callback. On refuse it reports failure to the same callback.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;

class AgreementAcceptedCallback implements ResultCallback<Void> {
    final ShowAgreementCallback showCallback;

    AgreementAcceptedCallback(ShowAgreementCallback showCallback) {
        this.showCallback = showCallback;
    }

    @Override
    public void onResult(OperationResult<Void> result) {
        if (result.isSuccess()) {
            LoginManager.getInstance().login(showCallback.activity, showCallback.loginType, showCallback.callback);
        } else {
            // The callback gets code 24 with success false and a localized disagreement message,
            // and no login is attempted.
            showCallback.callback.onResult(new OperationResult<Void>(
                            AccountApi.ERROR_AGREEMENT_REFUSED, false,
                            ResUtils.getStringById(
                                    ResUtils.getStringId("m4399_ope_account_login_disagreement")))
            );
        }
    }
}
