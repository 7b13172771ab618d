/*
 * Guards card submission with a warning that is shown once. The first confirm on a card page opens
 * a dialog: its continue button marks the CardPayEntry as confirmed and submits, and cancel only
 * closes the dialog. Once confirmed, later confirms submit directly until an edit to the serial
 * field clears the flag again.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.PayContext;
import cn.m4399.operate.PayPage;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks the user to confirm the card input before it is submitted.
 */
class CardSubmitGuard implements PayPage.OnConfirmListener {
    /**
     * Shared with ContinueClickListener, which sets this entry's confirmed flag.
     */
    final PayPageFactory.CardPayEntry cardPayEntry;

    CardSubmitGuard(PayPageFactory.CardPayEntry cardPayEntry) {
        this.cardPayEntry = cardPayEntry;
    }

    private void showWarning(AbsActivity activity, View parent, PayContext info,
                             ResultCallback<RechargeStatus> callback) {
        // The continue button receives this guard plus the same activity, view, order and
        // callback, so it submits exactly what this confirm would have submitted.
        ConfirmDialog confirm = new ConfirmDialog(activity,
                new AbsDialog.Builder().setTitle(ResUtils.getStringId("m4399_ope_warning"))
                        .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(ResUtils.getStringId("m4399_action_goon"), new ContinueClickListener(this,
                        activity, parent, info, callback)),
                ResUtils.getStringId("m4399_pay_card_confirm_message"));
        confirm.show();
    }

    @Override
    public void onConfirm(AbsActivity activity, View parent, PayContext info, ResultCallback<RechargeStatus> callback) {
        // The flag is cleared by the text watcher that submitCard installs on the serial field.
        if (cardPayEntry.confirmed) {
            cardPayEntry.submitCard(activity, parent, info, callback);
        } else {
            showWarning(activity, parent, info, callback);
        }
    }
}
