/*
 * Shows a tip dialog with title, destroy and tip texts taken from a VisitorEntity, in a layout
 * supplied by the caller's builder. Anchor clicks in any of the three texts reach onResult, which
 * hands the link to UrlActions along with the owner activity and this dialog. Touch-down events
 * are reported to an optional listener before normal handling.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.VisitorEntity;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.app.AbsDialog;

class AntiTipDialog extends CloseDialog implements ResultCallback<String> {
    private final VisitorEntity dialogInfo;
    private TouchListener touchListener;

    AntiTipDialog(Activity activity, VisitorEntity info, AbsDialog.Builder builder) {
        super(activity, builder);

        this.dialogInfo = info;

        // Outside taps do not close the dialog. The owner activity is stored because onResult
        // reads it back through getOwnerActivity.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        // Title
        AlignTextView title = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        // Destroy
        AlignTextView destroy = findViewById(ResUtils.getIdId("m4399_ope_id_atv_destroy"));
        // Tip
        AlignTextView tip = findViewById(ResUtils.getIdId("m4399_ope_id_atv_tip"));

        title.setContent(this.dialogInfo.title,
                ResUtils.getColorId("m4399_ope_color_333333"),
                4.5f, 16);
        destroy.setContent(this.dialogInfo.destroy,
                ResUtils.getColorId("m4399_ope_color_ffa92d"), 4f, 14);
        tip.setContent(this.dialogInfo.tip,
                ResUtils.getColorId("m4399_ope_color_bbbbbb"), 3f, 12);

        // All three texts report their anchor clicks to this dialog's onResult.
        title.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
        tip.setOnALabelClick(this);
    }

    @Override
    public void onResult(OperationResult<String> result) {
        // Passes the clicked link to UrlActions together with the owner activity and this dialog.
        UrlActions.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN is forwarded, and the default handling still runs afterwards for every
        // event.
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.touchListener != null) {
            this.touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns this so calls can be chained.
     */
    public AntiTipDialog setTouchListener(TouchListener listener) {
        this.touchListener = listener;
        return this;
    }
}
