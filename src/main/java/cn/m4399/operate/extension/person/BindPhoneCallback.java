/*
 * Runs when the phone binding dialog reports back, whatever its result: it refetches the personal
 * settings and hands them to a BindPhoneResultCallback that redraws the phone row.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

class BindPhoneCallback implements ResultCallback<Void> {
    final BindPhoneClickListener listener;

    BindPhoneCallback(BindPhoneClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(OperationResult<Void> result) {
        PersonalSettingLoader.fetchSettings(listener.dialog.getOwnerActivity(),
                new BindPhoneResultCallback(this));
    }
}
