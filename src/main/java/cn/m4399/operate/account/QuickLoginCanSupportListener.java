/*
 * Last step of the quick-login setup chain: converts the SDK support-check result into the
 * caller's result. Code 0 counts as success, and any other code, say 5, becomes a failure with
 * code 5 and the SDK message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.LoginCallback2;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperationResult;

class QuickLoginCanSupportListener implements LoginCallback2 {
    final QuickLoginInitListener initListener;

    QuickLoginCanSupportListener(QuickLoginInitListener initListener) {
        this.initListener = initListener;
    }

    @Override
    public void onComplete(long code, String message) {
        Logger.debug("QuickLogin canSupport?:" + code);
        initListener.callback.onResult(
                new OperationResult<Void>((int) code, code == 0, message));
    }
}
