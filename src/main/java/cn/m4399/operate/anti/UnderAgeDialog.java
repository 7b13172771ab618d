/*
 * An under-age prompt whose buttons come from the caller's builder, to which it adds its own
 * layout. initView fills the title and content and registers the dialog for label clicks. onResult
 * passes the resulting string to UrlActions.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.support.app.AbsDialog;

class UnderAgeDialog extends CloseDialog implements ResultCallback<String> {
    private final String title;
    private final String content;

    UnderAgeDialog(Activity activity, AbsDialog.Builder builder, String title, String content) {
        super(activity, builder.layout(ResUtils.getLayoutId("m4399_ope_aga_under_age_dialog")));
        // onResult hands URLs over using this owner activity, so it must be set here.
        setOwnerActivity(activity);

        this.title = title;
        this.content = content;
    }

    @Override
    protected void initView() {
        AlignTextView textViewMessage = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        AlignTextView warningView = findViewById(ResUtils.getIdId("m4399_ope_id_atv_content"));

        // Warning message of under-age player.
        textViewMessage.setText(title, ResUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        // Title and content are passed in by the caller and are used only here.
        warningView.setText(content,
                ResUtils.getColorId("m4399_ope_color_666666"), 2, 14);

        textViewMessage.setOnALabelClick(this);
        warningView.setOnALabelClick(this);
    }

    @Override
    public void onResult(OperationResult<String> result) {
        UrlActions.handleUrl(getOwnerActivity(), this, result.getData());
    }
}
