/*
 * Reports an event, then asks for confirmation before logging out. A ConfirmDialog over the
 * settings dialog's owner activity offers a confirm button wired to LogoutConfirmListener, which
 * closes the user-center dialogs and logs out, and a cancel button that only dismisses the prompt.
 * Nothing happens to the account until confirm is tapped.
 */
package cn.m4399.operate.extension.person;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class LogoutClickListener implements View.OnClickListener {
    final PersonalSettingDialog dialog;

    LogoutClickListener(PersonalSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        EventReporter.report(24);
        ConfirmDialog confirmDialog = new ConfirmDialog(dialog.getOwnerActivity(),
                new AbsDialog.Builder()
                        .positive(ResUtils.getStringId("m4399_ope_confirm"), new LogoutConfirmListener(this))
                        .message(ResUtils.getStringId("m4399_ope_uc_logout_warning_msg"))
                        .negative(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
        );
        confirmDialog.show();
    }
}
