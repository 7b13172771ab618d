package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;

/**
 * Type 3: the user types the ID card number registered for the account.
 */
class IdVerifyDialog extends PhoneVerifyDialog {

    IdVerifyDialog(Activity activity, String phone, ResultCallback<CaptchaResult> callback) {
        super(activity, ResUtils.getFormattedStringById(
                ResUtils.getStringId("m4399_ope_verify_id_tip"), phone), "id_card", "3", callback);
    }
}
