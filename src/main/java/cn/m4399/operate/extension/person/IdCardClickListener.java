/*
 * Reports a tap event, then acts on the ID card item's action: url opens BindIdCardFragment with
 * showBack false, the item's title and address, and a callback that refreshes the row; toast shows
 * the item's message; other actions do nothing.
 */
package cn.m4399.operate.extension.person;

import android.view.View;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.ToastUtils;

class IdCardClickListener implements View.OnClickListener {
    final PersonalSettingDialog dialog;
    final PersonalSettingLoader.SettingItem item;

    IdCardClickListener(PersonalSettingDialog dialog, PersonalSettingLoader.SettingItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        EventReporter.report(25);
        if ("url".equals(item.action)) {
            BindIdCardFragment.open(dialog.getOwnerActivity(), false,
                    item.urlTitle, item.url, new IdCardCallback(this));
        } else if ("toast".equals(item.action)) {
            ToastUtils.show(item.toast);
        }
    }
}
