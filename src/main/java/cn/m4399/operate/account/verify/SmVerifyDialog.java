package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;

/**
 * Type 4: the user sends the text extra by SMS from the bound phone to the number phone, then
 * confirms.
 */
class SmVerifyDialog extends PhoneVerifyDialog {

    SmVerifyDialog(Activity activity, String phone, String extra,
            ResultCallback<CaptchaResult> callback) {
        super(activity, ResUtils.getFormattedStringById(
                ResUtils.getStringId("m4399_ope_verify_sm_tip"), extra, phone), null, "4", callback);
    }
}
