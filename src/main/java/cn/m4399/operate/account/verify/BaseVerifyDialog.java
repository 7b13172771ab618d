/*
 * Base for the verification dialogs: it keeps the caller's result callback and gives every
 * subclass a navigation bar whose return arrow closes the dialog and reports a cancel result (code
 * 3, not successful) through that callback. Subclasses must call super.initView() before binding
 * their own views, and buttons get no setup here.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

abstract class BaseVerifyDialog extends AbsDialog {
    protected final ResultCallback<CaptchaResult> callback;

    public BaseVerifyDialog(@NonNull Context context, Builder builder,
            ResultCallback<CaptchaResult> callback) {
        super(context, builder);
        this.callback = callback;
    }

    @Override
    protected void initView() {
        NavigationBar bar = new NavigationBar(findViewById(ResUtils.getIdId("m4399_fragment_container")));
        bar.setTitle(ResUtils.getStringId("m4399_ope_verify_dialog_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The qualified super call runs AbsDialog.dismiss directly, so no dismiss
                        // override in a subclass runs on this path.
                        BaseVerifyDialog.super.dismiss();
                        // Back is treated as a user cancel, not an error, so the caller gets code
                        // 3 rather than a failure code.
                        callback.onResult(new OperationResult<CaptchaResult>(3,
                                false, ResUtils.getStringId("m4399_ope_verify_cancelled")));
                    }
                });
    }

    @Override
    protected void setupButtons() {

    }
}
