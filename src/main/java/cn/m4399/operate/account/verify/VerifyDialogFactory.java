/*
 * Chooses and shows the verification dialog for info.type: 2 PhoneVerifyDialog, 3 IdVerifyDialog,
 * 4 SmVerifyDialog with info.extra, and any other value SmsVerifyDialog with the action. Type 5
 * answers the callback at once with code 104 and info.message, then shows a confirm dialog whose
 * only button closes it. If show throws, the callback receives a failed broken-state result,
 * except for type 5, which has already been answered.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class VerifyDialogFactory {

    public void showVerifyDialog(Activity activity, VerifyInfo info, String action,
            ResultCallback<CaptchaResult> callback) {
        Dialog dialog;

        switch (info.type) {
            case 2:
                dialog = new PhoneVerifyDialog(activity, info.phone, callback);
                break;

            case 3:
                dialog = new IdVerifyDialog(activity, info.phone, callback);
                break;

            case 4:
                dialog = new SmVerifyDialog(activity, info.phone, info.extra, callback);
                break;

            case 5:
                // For type 5 the caller gets its result before anything is shown, so that dialog
                // only displays the message and returns nothing further.
                callback.onResult(
                        new OperationResult<CaptchaResult>(104,
                                false, info.message));
                dialog = buildExitConfirm(info.message);
                break;

            default:
                dialog = new SmsVerifyDialog(activity, action, callback);
                break;
        }
        // Any exception from show is caught, so the caller still receives exactly one result
        // instead of the exception propagating.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Type 5 has already answered the callback.
            if (info.type != 5) {
                callback.onResult(new OperationResult<CaptchaResult>(OperationResult.CODE_FAILED, false,
                        ResUtils.getStringId("m4399_error_broken_state")));
            }
        }
    }

    private Dialog buildExitConfirm(String message) {
        // Uses the activity held by SdkContext, not the activity passed to showVerifyDialog.
        final Activity activity = SdkContext.get().getActivity();
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .message(message)
                .positiveButton(ResUtils.getStringId("m4399_ope_verify_back"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        return new ConfirmDialog(activity, builder);
    }
}
