/*
 * Ends the phone binding loop: the refetched settings replace the dialog's settingData, then
 * setupBindPhone redraws the phone row and attaches a fresh click listener for the new item.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

class BindPhoneResultCallback implements ResultCallback<PersonalSettingLoader.PersonalSettingInfo> {
    final BindPhoneCallback callback;

    BindPhoneResultCallback(BindPhoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(OperationResult<PersonalSettingLoader.PersonalSettingInfo> result) {
        this.callback.listener.dialog.settingData = result.getData();
        this.callback.listener.dialog.setupBindPhone();
    }
}
