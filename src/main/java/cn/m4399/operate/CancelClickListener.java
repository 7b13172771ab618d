/*
 * Cancel button handler for the config failure dialog: it closes the dialog and passes the stored
 * failed result to the caller's callback.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ConfigCallback configCallback;
    final OperationResult result;

    CancelClickListener(ConfigCallback configCallback, OperationResult result) {
        this.configCallback = configCallback;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        configCallback.callback.onResult(result);
    }
}
