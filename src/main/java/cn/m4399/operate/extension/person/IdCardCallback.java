/*
 * Runs when the ID card page reports success: it refetches the personal settings and hands them to
 * an IdCardResultCallback that redraws the ID card row.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;

class IdCardCallback implements ResultCallback<Void> {
    final IdCardClickListener listener;

    IdCardCallback(IdCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(OperationResult<Void> result) {
        PersonalSettingLoader.fetchSettings(listener.dialog.getOwnerActivity(),
                new IdCardResultCallback(this));
    }
}
