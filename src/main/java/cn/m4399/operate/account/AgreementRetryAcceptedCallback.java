/*
 * Works like AgreementAcceptedCallback but for the authorize path. Accepting calls
 * LoginManager.switchAccount with the activity, type and callback stored in the
 * ShowAgreementRetryCallback. Refusing sends that callback code 24 with success false and the
 * localized disagreement message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;

class AgreementRetryAcceptedCallback implements ResultCallback<Void> {
    final ShowAgreementRetryCallback showCallback;

    AgreementRetryAcceptedCallback(ShowAgreementRetryCallback showCallback) {
        this.showCallback = showCallback;
    }

    @Override
    public void onResult(OperationResult<Void> result) {
        if (result.isSuccess()) {
            LoginManager.getInstance().switchAccount(showCallback.activity, showCallback.loginType, showCallback.callback);
        } else {
            showCallback.callback.onResult(new OperationResult<Void>(
                            AccountApi.ERROR_AGREEMENT_REFUSED, false,
                            ResUtils.getStringById(
                                    ResUtils.getStringId("m4399_ope_account_login_disagreement")))
            );
        }
    }
}
