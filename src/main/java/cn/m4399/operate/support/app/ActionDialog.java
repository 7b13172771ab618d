package cn.m4399.operate.support.app;

import android.content.Context;

/**
 * An {@link AbsDialog} whose layout holds the builder's action buttons.
 */
public class ActionDialog extends AbsDialog {

    /** The builder's action buttons, which a subclass may set before the dialog shows. */
    protected final Builder actions;

    public ActionDialog(Context context, Builder builder) {
        super(context, builder);
        this.actions = builder;
    }
}
