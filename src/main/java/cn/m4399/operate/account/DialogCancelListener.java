/*
 * Turns cancellation of the account list dialog into a failed login result, with code 18 and the
 * user-cancelled message, sent through the controller's LoginManager.
 */
package cn.m4399.operate.account;

import android.content.DialogInterface;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final LoginPanelCallback panelCallback;

    DialogCancelListener(LoginPanelCallback panelCallback) {
        this.panelCallback = panelCallback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        panelCallback.controller.getLoginManager().onOauthResult(
                new OperationResult<OauthModel>(
                        18, false,
                        ResUtils.getString("m4399_ope_account_login_user_cancelled")));
    }
}
