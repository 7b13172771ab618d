/*
 * Click handler for the sync dialog's button: starts the user sync for the model's account, and
 * passes the dialog along so it can be dismissed when the server answers.
 */
package cn.m4399.operate.account;

import android.content.DialogInterface;

import cn.m4399.operate.ResultCallback;

class SyncConfirmListener implements DialogInterface.OnClickListener {
    final OauthModel model;
    final ResultCallback callback;

    SyncConfirmListener(OauthModel model, ResultCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UserSyncHelper.syncUser(model.user, new SyncResultListener(this, dialog));
    }
}
