/*
 * Puts a default layout and width on a builder before ActionDialog sees it. The message
 * constructors only set the message and then hand on to the main constructor.
 */
package cn.m4399.operate.support.app;

import android.content.Context;

import cn.m4399.operate.ResUtils;

/**
 * Title, message and up to two buttons, in the m4399_ope_confirm_dialog layout unless the
 * builder names another.
 */
public class ConfirmDialog extends ActionDialog {

    public ConfirmDialog(Context context, Builder builder) {
        super(context, defaults(builder));
    }

    public ConfirmDialog(Context context, Builder builder, CharSequence message) {
        this(context, builder.message(message));
    }

    public ConfirmDialog(Context context, Builder builder, int messageId) {
        this(context, builder.message(messageId));
    }

    /**
     * Only fields still at 0 get a default, so a layout or width the caller set stays as it is.
     * The builder is changed in place and returned.
     */
    private static Builder defaults(Builder builder) {
        if (builder.layout == 0) {
            builder.layout(ResUtils.getLayoutId("m4399_ope_confirm_dialog"));
        }
        if (builder.width == 0) {
            builder.width(ResUtils.getDimenId("m4399_dialog_width_normal"));
        }
        return builder;
    }
}
