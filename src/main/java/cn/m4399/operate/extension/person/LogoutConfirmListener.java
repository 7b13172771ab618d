package cn.m4399.operate.extension.person;

import android.content.DialogInterface;

import cn.m4399.operate.account.AccountApi;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final LogoutClickListener listener;

    LogoutConfirmListener(LogoutClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes the prompt first, then broadcasts close to all user-center dialogs, then logs the
        // account out (AccountApi.logout hands on to LogoutHelper.logout).
        dialog.dismiss();
        listener.dialog.closeOnTap();

        AccountApi.logout(true);
    }
}
