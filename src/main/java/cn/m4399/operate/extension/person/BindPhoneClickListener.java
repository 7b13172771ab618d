/*
 * Handles a tap on the phone row by the item's action: url opens the phone binding dialog with a
 * callback that refreshes the row afterwards, toast shows the item's message, and any other action
 * does nothing.
 */
package cn.m4399.operate.extension.person;

import android.view.View;

import cn.m4399.operate.ToastUtils;

class BindPhoneClickListener implements View.OnClickListener {
    final PersonalSettingDialog dialog;
    final PersonalSettingLoader.SettingItem item;

    BindPhoneClickListener(PersonalSettingDialog dialog, PersonalSettingLoader.SettingItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if ("url".equals(item.action)) {
            BindPhoneDialog.open(dialog.getOwnerActivity(), new BindPhoneCallback(this));
        } else if ("toast".equals(item.action)) {
            ToastUtils.show(item.toast);
        }
    }
}
