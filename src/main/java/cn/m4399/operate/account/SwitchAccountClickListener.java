/*
 * Starts authorization from the activation dialog's activity and passes a callback holding this
 * listener, so the result can close that dialog.
 */
package cn.m4399.operate.account;

import android.view.View;

class SwitchAccountClickListener implements View.OnClickListener {
    final Activation.ActivateDialog dialog;

    SwitchAccountClickListener(Activation.ActivateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AccountApi.authorize(
                dialog.getOwnerActivity(), 24,
                new SwitchResultCallback(this)
        );
    }
}
