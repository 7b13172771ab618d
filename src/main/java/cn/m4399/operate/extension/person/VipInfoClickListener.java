/*
 * Reports an event for a tap on the VIP row, then posts a VipDialogRunnable to the owner
 * activity's UI thread, where it runs at once if already on that thread.
 */
package cn.m4399.operate.extension.person;

import android.view.View;

import cn.m4399.operate.EventReporter;

class VipInfoClickListener implements View.OnClickListener {
    final PersonalSettingDialog dialog;

    VipInfoClickListener(PersonalSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        EventReporter.report(26);
        dialog.getOwnerActivity().runOnUiThread(new VipDialogRunnable(this));
    }
}
