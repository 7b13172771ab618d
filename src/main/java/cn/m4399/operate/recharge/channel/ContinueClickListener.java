/*
 * Continue button of the card warning dialog. It holds everything needed to repeat the submission
 * that the user confirmed.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.PayContext;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

class ContinueClickListener implements DialogInterface.OnClickListener {
    final CardSubmitGuard guard;
    final AbsActivity activity;
    final View view;
    final PayContext payContext;
    final ResultCallback callback;

    ContinueClickListener(CardSubmitGuard guard, AbsActivity activity, View view,
                          PayContext payContext, ResultCallback callback) {
        this.guard = guard;
        this.activity = activity;
        this.view = view;
        this.payContext = payContext;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before submitting so that later confirms skip the dialog; submitCard's watcher
        // clears it again if the serial text changes.
        guard.cardPayEntry.confirmed = true;

        guard.cardPayEntry.submitCard(activity, view, payContext, callback);

        // The dialog is closed only after submitCard has handed the payment on.
        dialog.dismiss();
    }
}
