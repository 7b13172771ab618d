/*
 * Receives the authorization result started by SwitchAccountClickListener and closes its
 * activation dialog on success.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

class SwitchResultCallback implements ResultCallback<AccountData> {
    final SwitchAccountClickListener listener;

    SwitchResultCallback(SwitchAccountClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(OperationResult<AccountData> result) {
        // On failure the activation dialog stays open and nothing else happens.
        if (result.isSuccess()) {
            listener.dialog.dismiss();
        }
    }
}
