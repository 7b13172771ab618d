/*
 * First step of the quick-login setup chain. When SDK init completes, it only logs the code and
 * message, then always starts the support check. It hands itself on so that the final listener can
 * reach the caller's callback.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.LoginCallback2;
import cn.m4399.operate.Logger;
import cn.m4399.operate.QuickLoginManager;
import cn.m4399.operate.ResultCallback;

class QuickLoginInitListener implements LoginCallback2 {
    final ResultCallback callback;
    final LoginController controller;

    QuickLoginInitListener(LoginController controller, ResultCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onComplete(long code, String message) {
        Logger.debug("QuickLogin init: " + code + ", " + message);
        QuickLoginManager.getInstance().checkSupport(new QuickLoginCanSupportListener(this));
    }
}
