/*
 * Treats any loaded URL containing "result=success" as a completed password change. Instead of
 * letting that page load, it shows a confirm dialog with a warning. When the user confirms, the
 * confirm dialog closes, the password window's onRootClicked() runs, and the account is logged
 * out.
 */
package cn.m4399.operate.extension.person;

import android.content.DialogInterface;
import android.webkit.WebView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class ChangePwdUrlInterceptor implements UrlInterceptor {
    final ChangePwdWebViewClient client;

    ChangePwdUrlInterceptor(ChangePwdWebViewClient client) {
        this.client = client;
    }

    @Override
    public boolean shouldIntercept(String url) {
        // A plain substring test, so "...?result=success&a=1" matches just as "...?result=success"
        // does.
        return url.contains("result=success");
    }

    @Override
    public boolean interceptLoad(WebView view, String url) {
        // The confirm dialog is owned by the password window's activity, and it offers only a
        // positive button.
        new ConfirmDialog(
                client.dialog.getOwnerActivity(),
                new AbsDialog.Builder()
                        .setPositiveButton(ResUtils.getStringId("m4399_ope_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Order: the confirm dialog closes first, then onRootClicked()
                                // runs, then the account is logged out.
                                dialog.dismiss();
                                client.dialog.onRootClicked();
                                AccountApi.logout(true);
                            }
                        })
                        .setMessage(ResUtils.getStringId("m4399_ope_uc_change_pwd_warning_msg"))).show();

        // Returns at once, before the user answers; the logout happens later, and only if the
        // confirm button is pressed.
        return true;
    }
}
