/*
 * Ends a sync request: dismisses the sync dialog first, then passes the server result, success or
 * failure, unchanged to the callback held by the confirm listener.
 */
package cn.m4399.operate.account;

import android.content.DialogInterface;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

class SyncResultListener implements ResultCallback<AccountData> {
    final DialogInterface dialog;
    final SyncConfirmListener listener;

    SyncResultListener(SyncConfirmListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onResult(OperationResult<AccountData> result) {
        dialog.dismiss();
        listener.callback.onResult(result);
    }
}
