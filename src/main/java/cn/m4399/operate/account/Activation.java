/*
 * Shows an account activation dialog and reports the activated account to a caller. activate
 * stores the account and callback in fields and then shows an ActivateDialog, whose handlers read
 * those fields later, so a second activate call on the same instance redirects an open dialog's
 * results. The user either types a code and submits it, or opens a full-screen web help page that
 * passes a code back through onRequestFinished into the input box. Submitting posts the code with
 * the device id and the account state; on a 200 reply the account is marked activated and the
 * callback receives it.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AccountData;
import cn.m4399.operate.ArrayChecks;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

/**
 * 账户激活
 */
class Activation {
    private static final String ACTIVATION_INFO_URL = "https://api.operator.example/openapiv2/activation-info.html";
    private static final String ACTIVATION_USE_URL = "https://api.operator.example/openapiv2/activation-use.html";

    /**
     * Set by activate before the dialog exists; the dialog reads the state from it and returns it
     * through callback on success.
     */
    private AccountData account;
    private ResultCallback<AccountData> callback;

    class ActivateDialog extends AbsDialog {
        /**
         * The help page dialog, kept so onRequestFinished can close it once a code arrives.
         */
        private Dialog dialog;

        public ActivateDialog(@NonNull Activity context) {
            super(context, new Builder().setLayoutId(
                    ResUtils.getLayoutId("m4399_ope_activation_dialog")));
            setOwnerActivity(context);
        }

        private void showActivationHelpPage(@NonNull Activity context) {
            // The query carries the configured game key and the account's state, the same state
            // that is later sent with the code.
            String url = ACTIVATION_INFO_URL
                    + "?gamekey="
                    + OperateCenter.getInstance().getConfig().getGameKey()
                    + "&state="
                    + account.state;
            dialog = new HtmlDialog(
                    context, url, 0,
                    new Builder()
                            .setStyleId(ResUtils
                                    .getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                            .setLayoutId(ResUtils
                                    .getLayoutId("m4399_ope_support_fragment_html"))
                            .setWidth(-1)
                            .setTitleResId(ResUtils
                                    .getStringId("m4399_ope_account_activation_get"))
                            .setFullscreen(true)) {
                // Subclassed only to register this ActivateDialog as a JavaScript bridge, so the
                // page can call onRequestFinished.
                @Override
                protected void initViews() {
                    // 页面通过该名称回传激活码
                    addJavascriptInterface(ActivateDialog.this, "native_activation_code_callback");
                    super.initViews();
                }
            };
            dialog.show();
        }

        private void submitActivationCode() {
            String code = ((EditText) findViewById(ResUtils
                    .getIdId("m4399_ope_id_edt_input_code")))
                    .getText().toString();
            // An empty field shows a toast and sends no request.
            if (TextUtils.isEmpty(code)) {
                ToastUtils.show(ResUtils
                        .getStringId("m4399_ope_account_activation_no_null"));
                return;
            }

            HashMap<String, String> items = new HashMap<>();
            items.put("device", SdkContext.getInstance().getDeviceId());
            items.put("action_code", code);
            items.put("state", account.state);
            HttpRequest
                    .create()
                    .url(ACTIVATION_USE_URL)
                    .params(items)
                    .execute(JsonResult.class, new ResultCallback<JsonResult>() {
                        @Override
                        public void onResult(OperationResult<JsonResult> result) {
                            // Both the transport result and a server code of 200 are required; any
                            // other outcome shows the server message and leaves the dialog open
                            // for another try, without calling back.
                            if (result.isSuccess()
                                    && result.getCode() == 200) {
                                ToastUtils
                                        .show(ResUtils
                                                .getStringId("m4399_ope_account_activation_activate_success"));
                                // Dismisses before flagging the account and calling back, so the
                                // caller gets the same AccountData instance, now marked activated.
                                dismiss();

                                account.setActivated(true);
                                callback.onResult(new OperationResult<>(
                                        OperationResult.SUCCESS, account));
                            } else {
                                ToastUtils.show(result.getMessage());
                            }
                        }
                    });
        }

        @Override
        protected void initViews() {
            // Wires the help link, the positive button and the account switch; the switch listener
            // keeps this dialog so it can close it after a successful login.
            setOnViewClick(ResUtils.getIdId("m4399_ope_id_ll_get_code"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showActivationHelpPage(getOwnerActivity());
                        }
                    }
            );
            setOnViewClick(ResUtils.getIdId("m4399_id_tv_positive"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitActivationCode();
                        }
                    }
            );
            setOnViewClick(ResUtils.getIdId("m4399_ope_id_switch_account"),
                    new SwitchAccountClickListener(this));
        }

        @Override
        protected void onBeforeShow() {
        }

        @JavascriptInterface
        @Keep
        public void onRequestFinished(final String code) {
            ArrayChecks.check(code);

            // JavaScript interface calls arrive off the UI thread, so the text update is posted to
            // the EditText.
            final EditText editText = findViewById(ResUtils
                    .getIdId("m4399_ope_id_edt_input_code"));
            // Turning off state saving keeps a restored instance state from replacing the code set
            // here.
            editText.setSaveEnabled(false);
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setText(code);
                    // The cursor goes to the end; for example, a six-character code leaves the
                    // selection at 6.
                    editText.setSelection(code.length());
                }
            });

            // This only fills the field; the user still has to press the positive button to
            // submit.
            dialog.dismiss();
        }
    }

    /**
     * 进入激活界面
     *
     * @param context  所需的 Activity 上下文
     * @param account  需要激活的账户
     * @param callback 激活操作的回调结果
     */
    void activate(Activity context, AccountData account,
                  ResultCallback<AccountData> callback) {
        this.account = account;
        this.callback = callback;

        // With an invalid activity no dialog is shown, and the callback gets a failed result
        // carrying the unchanged account.
        if (ActivityUtils.isValid(context)) {
            new ActivateDialog(context).show();
        } else {
            Logger.warn("WARNING: unable to activate account for the activity invalid");
            callback.onResult(new OperationResult<>(
                    5, false, "activity invalid", account));
        }
    }
}
