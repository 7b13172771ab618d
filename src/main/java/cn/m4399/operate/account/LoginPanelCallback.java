/*
 * Panel callback the quick-login SDK uses to show several accounts. It opens an AccountListDialog
 * on the stored activity, with a cancel listener that reports the user's cancellation to the
 * controller's LoginManager.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.AccountItem;
import cn.m4399.operate.AccountListCallback;

import java.util.List;

class LoginPanelCallback implements AccountListCallback {
    final Activity activity;
    final LoginController controller;

    LoginPanelCallback(LoginController controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void showAccounts(String title, List<AccountItem> accounts) {
        AccountListDialog dialog = new AccountListDialog(activity, title, accounts);
        dialog.setOnCancelListener(new DialogCancelListener(this));
        dialog.show();
    }
}
