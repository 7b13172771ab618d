/*
 * Full-screen verify dialog that shows a tip and, when a key is given, an input field. Confirming
 * packs the type and the trimmed input into a CaptchaResult, dismisses, and hands the result to
 * the callback. The short constructor fills the tip with the masked phone and uses key "phone" and
 * type "2". Subclasses use the long constructor with their own tip, key and type, and a null key
 * makes the dialog a confirm-only step.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtils;

/**
 * Type 2: the user types the full number of the masked phone bound to the account.
 */
class PhoneVerifyDialog extends BaseVerifyDialog {
    private final String tip;
    private final String key;
    private final String type;

    PhoneVerifyDialog(Activity activity, String phone, ResultCallback<CaptchaResult> callback) {
        this(activity, ResUtils.getFormattedStringById(
                ResUtils.getStringId("m4399_ope_verify_phone_tip"), phone), "phone", "2", callback);
    }

    /**
     * @param key Name of the typed value in the result; null shows no input.
     */
    PhoneVerifyDialog(Activity activity, String tip, String key, String type,
            ResultCallback<CaptchaResult> callback) {
        super(activity, new Builder()
                .theme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .width(-1)
                .layout(ResUtils.getLayoutId("m4399_ope_verify_input_fragment")), callback);
        setOwnerActivity(activity);
        this.tip = tip;
        this.key = key;
        this.type = type;
    }

    @Override
    protected void initView() {
        super.initView();
        ((TextView) findViewById(ResUtils.getIdId("m4399_ope_verify_tip"))).setText(tip);
        final EditText input = findViewById(ResUtils.getIdId("m4399_ope_verify_input"));
        // With no key the field is hidden; its text is still read on confirm but then ignored.
        input.setVisibility(key == null ? View.GONE : View.VISIBLE);
        findViewById(ResUtils.getIdId("m4399_ope_verify_confirm_btn")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The value is trimmed, so input made only of spaces counts as empty.
                        String value = input.getText().toString().trim();
                        // Empty input when a key is set shows a toast and keeps the dialog open
                        // without calling back.
                        if (key != null && TextUtils.isEmpty(value)) {
                            ToastUtils.show(ResUtils.getStringId("m4399_ope_verify_input_empty"));
                            return;
                        }
                        // type is always present. For key "phone" and input 12345, the result text
                        // is {"type":"2","phone":"12345"}; with a null key it is only {"type":"4"}
                        // or similar.
                        CaptchaResult result = new CaptchaResult().put("type", type);
                        if (key != null) {
                            result.put(key, value);
                        }
                        // The dialog closes before the callback runs.
                        dismiss();
                        callback.onResult(new OperationResult<>(OperationResult.SUCCESS, result));
                    }
                });
    }
}
