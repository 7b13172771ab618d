/*
 * Builds a loading dialog from a fixed layout and a message, and starts the spinning circle when
 * its view is set up. The static helpers turn a string id into text, create the dialog and show it
 * if asked.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.progress.ProgressCircle;

/**
 * Not cancelable loading dialog: a turning circle and a message (m4399_ope_support_progress_dialog).
 */
public class ProgressDialog extends AbsDialog {

    public ProgressDialog(Context context, CharSequence message) {
        // The builder is told the dialog cannot be cancelled, and the call after super also stops
        // a touch outside the window from closing it.
        super(context, new Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_support_progress_dialog"))
                .cancelable(false)
                .message(message));
        setCanceledOnTouchOutside(false);
    }

    public ProgressDialog(Context context, int messageId) {
        this(context, ResUtils.getStringById(messageId));
    }

    @Override
    protected void initView() {
        // ProgressCircle.start returns at once when the layout has no view with this id. An offset
        // of 0 starts the turning without delay.
        ProgressCircle.start((ImageView) findViewById(ResUtils.getIdId("m4399_id_iv_cpb")),
                ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")), 0);
    }

    public static ProgressDialog create(Activity activity, int messageId) {
        return new ProgressDialog(activity, messageId);
    }

    /**
     * Returns the dialog already showing, so the caller keeps it and dismisses it later. open and
     * showLoading are this same call under other names.
     */
    public static ProgressDialog show(Activity activity, int messageId) {
        ProgressDialog dialog = create(activity, messageId);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog open(Activity activity, int messageId) {
        return show(activity, messageId);
    }

    public static ProgressDialog showLoading(Activity activity, int messageId) {
        return show(activity, messageId);
    }
}
