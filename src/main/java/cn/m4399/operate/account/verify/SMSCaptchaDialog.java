/*
 * Progress dialog that asks the send-code endpoint to text a code to a phone for the given action,
 * sending the device id and the encrypted phone. If the answer arrives while the dialog is still
 * showing, it dismisses, toasts the server message and, on code 200, tells the listener to start
 * its countdown. Backing out calls the listener's onCancel.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PhoneCipher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Asks the server to send an SMS code to a phone, showing progress meanwhile. A sent code starts
 * the listener's countdown; backing out reports a cancel.
 */
class SMSCaptchaDialog extends ProgressDialog {
    private static final String SEND_URL = "https://api.example/openapiv2/oauth-sendPhoneCode.html";

    private final String action;
    private Listener listener;

    SMSCaptchaDialog(Activity activity, String action) {
        super(activity, ResUtils.getStringId("m4399_ope_verify_sms_sending"));
        this.action = action;
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // listener is used without a null check, so setListener must be called before the
                // dialog can be cancelled or answered.
                listener.onCancel();
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void requestCaptcha(String phone) {
        HttpRequest.create()
                .url(SEND_URL)
                .param("device", SdkContext.get().getDevice())
                .param("phone", PhoneCipher.encrypt("TiXOU", phone))
                .param("action", action)
                .send(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> res) {
                        // An answer that arrives after the user cancelled is dropped, so a cancel
                        // is never followed by a toast or a countdown.
                        if (!isShowing()) {
                            return;
                        }
                        dismiss();
                        ToastUtils.show(res.getMessage());
                        // Any other code only shows the message and leaves the listener untouched.
                        if (res.getCode() == 200) {
                            listener.startCountdown();
                        }
                    }
                });
    }

    interface Listener {
        void onCancel();

        void startCountdown();
    }
}
