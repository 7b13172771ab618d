/*
 * Full-screen dialog where the user enters an 11-digit phone number and a numeric code of up to 6
 * digits. The send button opens SMSCaptchaDialog to request an SMS. When that dialog calls
 * startCountdown, the send button is swapped for a 60-second countdown text until the timer
 * finishes. Confirm hands the phone and code to PhoneValidator, which drives the loading dialog
 * and calls back onVerified or onError; success reports the CaptchaResult through the callback and
 * closes the dialog. Dismissing cancels the timer, closes the captcha dialog and detaches the text
 * watchers.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/**
 * SMS verification of Twice safety verification.
 */
class SmsVerifyDialog extends BaseVerifyDialog
        implements View.OnClickListener, SMSCaptchaDialog.Listener, PhoneValidator.SmsVerifyView {
    private static final int COUNTDOWN_SECONDS = 60;
    private static final int PHONE_LENGTH = 11;
    private static final int CODE_LENGTH = 6;

    private final SMSCaptchaDialog captchaDialog;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button confirmButton;
    private TextView countdownText;
    /**
     * The number shown in the countdown text; it is decremented on each tick and reset to 60 in
     * startCountdown, separately from the timer's own milliseconds.
     */
    private int countdownSeconds = COUNTDOWN_SECONDS;
    /**
     * The duration is fixed when the field is initialised, from the initial countdownSeconds: 60 *
     * 1000 = 60000 ms with one tick per second. Later changes to countdownSeconds only change the
     * text, not the duration.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(
            countdownSeconds * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // The text is formatted before the decrement, so successive ticks show 60, 59, 58 and
            // so on.
            String timerText = ResUtils.getFormattedStringById(
                    ResUtils.getStringId("m4399_ope_verify_sms_down_timer_text"),
                    countdownSeconds);
            countdownText.setText(timerText);
            --countdownSeconds;
        }

        @Override
        public void onFinish() {
            // When the timer ends, the send button comes back so a new code can be requested.
            countdownText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }
    };

    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Confirm is enabled only when the phone has exactly 11 characters and the code is
            // non-empty. codeWatcher applies the same rule from the other field, because either
            // field may be edited last.
            confirmButton.setEnabled(
                    s.toString().length() == PHONE_LENGTH && !codeInput.getText().toString()
                            .isEmpty());
        }
    };

    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            confirmButton.setEnabled(
                    !s.toString().isEmpty() && phoneInput.getText().toString().length()
                            == PHONE_LENGTH);
        }
    };

    private PhoneValidator presenter;
    private final ProgressDialog loadingDialog;

    public SmsVerifyDialog(@NonNull Activity activity, String action,
            ResultCallback<CaptchaResult> callback) {
        // The loading and captcha dialogs are created here, before initView runs, so the dismiss
        // listener and the presenter callbacks can always use them.
        super(activity, new Builder()
                .theme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .width(-1)
                .layout(ResUtils.getLayoutId("m4399_ope_verify_sms_fragment")), callback);
        this.setOwnerActivity(activity);
        this.loadingDialog = new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        // The action string is passed on to SMSCaptchaDialog and is used nowhere else in this
        // class.
        this.captchaDialog = new SMSCaptchaDialog(activity, action);
    }

    @Override
    protected void initView() {
        // Must run first so the navigation bar and its cancel handling are set up before the
        // fields are bound.
        super.initView();
        phoneInput = findViewById(ResUtils.getIdId("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(
                ResUtils.getStringById(ResUtils.getStringId("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);
        codeInput = findViewById(ResUtils.getIdId("m4399_sms_verify_sms_code"));
        sendCodeButton = findViewById(ResUtils.getIdId("m4399_sms_verify_code_btn"));
        confirmButton = findViewById(ResUtils.getIdId("m4399_ope_sms_verify_confirm_btn"));
        countdownText = findViewById(ResUtils.getIdId("m4399_sms_verify_down_timer_text"));
        presenter = new PhoneValidator(this);

        // The length filter stops input at 11 characters, so the watcher's "== 11" test means the
        // field is full.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PHONE_LENGTH)});
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        // The code field is capped at 6 digits, but the confirm check only requires it to be
        // non-empty.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(
                ResUtils.getStringById(ResUtils.getStringId("m4399_action_done")),
                EditorInfo.IME_ACTION_DONE);

        sendCodeButton.setOnClickListener(this);
        // Routes the captcha dialog's startCountdown and onCancel calls to this dialog.
        captchaDialog.setListener(this);
        confirmButton.setOnClickListener(this);
        // Cleanup on every dismiss, including dismissal after a successful verify. It stops the
        // timer so onTick cannot touch views after closing, and detaches both watchers.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countdownTimer.cancel();
                captchaDialog.dismiss();
                codeInput.removeTextChangedListener(codeWatcher);
                phoneInput.removeTextChangedListener(phoneWatcher);
                hideLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The ids come from ResUtils at run time rather than from compile-time constants, so they
        // are matched with if/else instead of a switch.
        if (id == ResUtils.getIdId("m4399_sms_verify_code_btn")) {
            requestSmsCode();
        } else if (id == ResUtils.getIdId("m4399_ope_sms_verify_confirm_btn")) {
            submitCode();
        }
    }

    private void requestSmsCode() {
        final String phoneNumber = phoneInput.getText().toString();

        // The send button is clickable whatever the phone field holds, so the length is checked
        // here before the captcha dialog opens.
        if (phoneNumber.length() != PHONE_LENGTH) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        captchaDialog.show();
        captchaDialog.requestCaptcha(phoneNumber);
    }

    private void submitCode() {
        final String smsCode = codeInput.getText().toString();
        final String phoneNumber = phoneInput.getText().toString();

        // The fields are re-checked even though confirm is enabled only when they pass, and the
        // phone error takes priority over the code error.
        if (phoneNumber.length() != PHONE_LENGTH) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
        } else if (smsCode.isEmpty()) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_verify_sms_code_err_text"));
        } else {
            presenter.verifySmsCode(smsCode, phoneNumber);
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Called by SMSCaptchaDialog; the counter is reset and the timer cancelled before start, so a
     * repeat request starts over from 60.
     */
    @Override
    public void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);
        countdownSeconds = COUNTDOWN_SECONDS;
        countdownTimer.cancel();
        countdownTimer.start();
    }

    @Override
    public void onVerified(CaptchaResult data) {
        // App should close this dialog when sms code verified.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        ToastUtils.show(ResUtils.getStringId("m4399_ope_verify_success"));
        callback.onResult(new OperationResult<>(OperationResult.SUCCESS, data));
        dismiss();
    }

    /**
     * Only shows the message; both inputs stay filled so the user can correct them and confirm
     * again.
     */
    @Override
    public void onError(String message) {
        ToastUtils.show(message);
    }

    @Override
    public void showLoading() {
        // The isShowing guard stops a second show while a request is already in progress.
        if (null != loadingDialog && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
