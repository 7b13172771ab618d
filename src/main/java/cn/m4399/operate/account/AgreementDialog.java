/*
 * Shows a non-cancelable agreement dialog built from an AgreementInfo, with an optional accept
 * button and an optional reject button. Pressing either button dismisses the dialog and reports
 * SUCCESS or FAILED_RESULT to the ResultCallback given to the constructor. The dialog is also the
 * click target for links in both text views, and it passes each clicked link's data to UrlActions
 * together with the owner activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.support.app.AbsDialog;

class AgreementDialog extends AbsDialog implements ResultCallback<String> {
    private final AgreementInfo config;
    private final ResultCallback<Void> callback;

    AgreementDialog(Activity activity, AgreementInfo config, ResultCallback<Void> callback) {
        // Back presses and outside touches cannot close the dialog, so the buttons are the only
        // way to get an answer.
        super(activity, new Builder().setLayout(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                .setCancelable(false).setWidth(ResUtils.getDimenId("m4399_dialog_width_medium")));
        setCanceledOnTouchOutside(false);
        // The owner activity is set here because onResult reads it back with getOwnerActivity when
        // handling a link click.
        setOwnerActivity(activity);
        this.config = config;
        this.callback = callback;
    }

    @Override
    protected void initViews() {
        final AlignTextView title = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        final AlignTextView content = findViewById(ResUtils.getIdId("m4399_ope_id_atv_content"));
        final Button btnOk = findViewById(ResUtils.getIdId("m4399_ope_id_btn_positive"));
        final Button btnCancel = findViewById(ResUtils.getIdId("m4399_ope_id_btn_navigate"));

        // The title view shows config.content and the body view shows config.tips, each with its
        // own colour and the size arguments given here.
        title.setAlignedText(config.content, ResUtils.getColorId("m4399_ope_color_333333"),
                4.5F, 16);
        content.setAlignedText(config.tips, ResUtils.getColorId("m4399_ope_color_666666"),
                2.0F, 14);

        // Link clicks in either view come back through this dialog's onResult.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);

        setButtonText(btnOk, config.okText);
        setButtonText(btnCancel, config.cancelText);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback can open the
                // next screen without this dialog on top.
                dismiss();
                callback.onResult(OperationResult.SUCCESS);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onResult(OperationResult.FAILED_RESULT);
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onResult(OperationResult<String> result) {
        UrlActions.handleUrl(getOwnerActivity(), this, result.getData());
    }

    /**
     * An empty or null label hides the button. AgreementInfo leaves a label null when its button
     * object is absent, and sets it to "" when that object has no name.
     */
    private void setButtonText(Button btn, String text) {
        if (TextUtils.isEmpty(text)) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setText(text);
        }
    }
}
