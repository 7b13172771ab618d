/*
 * Turns a Builder's settings into a dialog. The constructor picks the theme and cancelability.
 * onCreate sets the layout and sizes the window before the hooks, so subclasses can count on views
 * existing and on the title, message and buttons being filled before initData. Buttons are bound
 * by fixed ids and hidden when their label is empty. The set and bind helpers reach content views
 * by id, and Builder only stores values that the constructor and onCreate read.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * Dialog whose layout, theme, width, title, message and two buttons come from a {@link Builder}.
 * onCreate sets the layout and window, then runs the hooks in order: initViews (by default
 * initView), initContentView, setupViews, setupButtons, initData. Button views are
 * m4399_id_tv_positive / m4399_id_tv_negative; a click runs the builder's listener with this
 * dialog, or dismisses it when there is none.
 */
public class AbsDialog extends Dialog {
    /**
     * Read again in onCreate, so values changed on it after the first show do not reach the built
     * views.
     */
    protected final Builder builder;

    public AbsDialog(Context context, Builder builder) {
        // A theme of 0 falls back to the m4399 base dialog style.
        super(context, builder.theme != 0 ? builder.theme : ResUtils.getStyleId("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        // Builder.cancelable defaults to false, so the back key and outside touches do not cancel
        // the dialog unless the builder enables it.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With layout 0 no content is set, so the id lookups in the hooks find nothing and the
        // title, message and button steps skip.
        if (builder.layout != 0) {
            setContentView(builder.layout);
        }
        initWindow();
        initViews();
        initContentView();
        setupViews();
        setupButtons();
        initData();
    }

    private void initWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        int w = builder.width;
        // Width example: a positive value is read as a dimen resource and converted to pixels; 0,
        // the default, becomes WRAP_CONTENT; negative values pass through, so -1 gives
        // MATCH_PARENT and -2 WRAP_CONTENT.
        lp.width = w > 0 ? getContext().getResources().getDimensionPixelSize(w)
                : w == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : w;
        // Fullscreen stretches only the height; full width still needs width(-1).
        if (builder.fullscreen) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        window.setAttributes(lp);
        if (builder.animation != 0) {
            window.setWindowAnimations(builder.animation);
        }
    }

    /**
     * Default hook chains initViews to initView, so a subclass may override either name.
     */
    protected void initViews() {
        initView();
    }

    protected void initView() {
    }

    protected void initContentView() {
    }

    protected void setupViews() {
        TextView title = findViewById(ResUtils.getIdId("m4399_id_tv_title"));
        // The title view is made visible only when a title is set; otherwise it keeps its layout
        // visibility.
        if (title != null && builder.title != null) {
            title.setText(builder.title);
            title.setVisibility(View.VISIBLE);
        }
        TextView message = findViewById(ResUtils.getIdId("m4399_id_tv_message"));
        if (message != null && builder.message != null) {
            message.setText(builder.message);
        }
    }

    protected void setupButtons() {
        setupButton(ResUtils.getIdId("m4399_id_tv_positive"), builder.positive, builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
        setupButton(ResUtils.getIdId("m4399_id_tv_negative"), builder.negative, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
    }

    private void setupButton(int id, CharSequence label, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = findViewById(id);
        // A layout without this button id is allowed and skipped.
        if (button == null) {
            return;
        }
        // A null or empty label hides the button with GONE, which also drops its space from the
        // layout.
        if (TextUtils.isEmpty(label)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets this dialog and the BUTTON_ constant; when a listener is
                // given, closing the dialog is left to it.
                if (listener != null) {
                    listener.onClick(AbsDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    protected void initData() {
    }

    protected void onBeforeShow() {
    }

    @Override
    public void show() {
        // On the first show this runs before super.show triggers onCreate, so the content views do
        // not exist yet at that point.
        onBeforeShow();
        super.show();
    }

    public void setViewText(int id, CharSequence text) {
        // These helpers call methods on the found view, so the id must exist in the content and
        // onCreate must have run, or a NullPointerException follows.
        TextView view = findViewById(id);
        view.setText(text);
    }

    public void setViewText(int id, int textId) {
        // getText keeps the resource's styling, since it returns a CharSequence.
        setViewText(id, getContext().getText(textId));
    }

    public void setViewVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setViewClickListener(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    /**
     * setClickListener, setOnViewClickListener, setOnViewClick and bindClick all make the same
     * call.
     */
    public void setClickListener(int id, View.OnClickListener listener) {
        setViewClickListener(id, listener);
    }

    public void setViewEnabled(int id, boolean enabled) {
        findViewById(id).setEnabled(enabled);
    }

    public void setOnViewClickListener(int id, View.OnClickListener listener) {
        setViewClickListener(id, listener);
    }

    public void setOnViewClick(int id, View.OnClickListener listener) {
        setViewClickListener(id, listener);
    }

    public void bindClick(int id, View.OnClickListener listener) {
        setViewClickListener(id, listener);
    }

    /**
     * Collects the dialog settings. Callers use several names for the same setting; each name
     * sets the one field.
     */
    public static class Builder {
        /**
         * Defaults are zero or false: default theme, no layout, wrap-content width, no animation,
         * not cancelable, not fullscreen.
         */
        int theme;
        int layout;
        int width;
        int animation;
        boolean cancelable;
        boolean fullscreen;
        boolean closeable = true;
        CharSequence title;
        CharSequence message;
        CharSequence positive;
        CharSequence negative;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        /**
         * Resource id 0 gives null, so title(0) or message(0) clears the text and positive(0,
         * listener) hides that button.
         */
        private static CharSequence text(int resId) {
            return resId == 0 ? null : ResUtils.getStringById(resId);
        }

        /**
         * theme, setTheme, setThemeId and setStyleId all set this one field, and the last call
         * wins.
         */
        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setTheme(int theme) {
            return theme(theme);
        }

        public Builder setThemeId(int theme) {
            return theme(theme);
        }

        public Builder setStyleId(int theme) {
            return theme(theme);
        }

        /**
         * layout and its four aliases all set the same field.
         */
        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setLayout(int layout) {
            return layout(layout);
        }

        public Builder setLayoutId(int layout) {
            return layout(layout);
        }

        public Builder setLayoutRes(int layout) {
            return layout(layout);
        }

        public Builder contentLayout(int layout) {
            return layout(layout);
        }

        /**
         * A dimen resource id, or a LayoutParams size (-1 match parent, -2 wrap content).
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder setWidth(int width) {
            return width(width);
        }

        public Builder animation(int animation) {
            this.animation = animation;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        public Builder setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public Builder closeable(boolean closeable) {
            this.closeable = closeable;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The string is resolved right away through ResUtils, when the builder is filled, not in
         * onCreate.
         */
        public Builder title(int titleId) {
            return title(text(titleId));
        }

        public Builder setTitle(CharSequence title) {
            return title(title);
        }

        public Builder setTitle(int titleId) {
            return title(titleId);
        }

        public Builder setTitleResId(int titleId) {
            return title(titleId);
        }

        public Builder setName(CharSequence title) {
            return title(title);
        }

        public Builder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder message(int messageId) {
            return message(text(messageId));
        }

        public Builder setMessage(CharSequence message) {
            return message(message);
        }

        public Builder setMessage(int messageId) {
            return message(messageId);
        }

        /**
         * The label and listener are set together, so a later call replaces both; a null listener
         * makes the button just dismiss.
         */
        public Builder positive(CharSequence label, DialogInterface.OnClickListener listener) {
            this.positive = label;
            this.positiveListener = listener;
            return this;
        }

        public Builder positive(int labelId, DialogInterface.OnClickListener listener) {
            return positive(text(labelId), listener);
        }

        public Builder positiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return positive(label, listener);
        }

        public Builder positiveButton(int labelId, DialogInterface.OnClickListener listener) {
            return positive(labelId, listener);
        }

        public Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return positive(label, listener);
        }

        public Builder setPositiveButton(int labelId, DialogInterface.OnClickListener listener) {
            return positive(labelId, listener);
        }

        /**
         * Same rule as positive, bound to the negative button id with BUTTON_NEGATIVE.
         */
        public Builder negative(CharSequence label, DialogInterface.OnClickListener listener) {
            this.negative = label;
            this.negativeListener = listener;
            return this;
        }

        public Builder negative(int labelId, DialogInterface.OnClickListener listener) {
            return negative(text(labelId), listener);
        }

        public Builder negativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return negative(label, listener);
        }

        public Builder negativeButton(int labelId, DialogInterface.OnClickListener listener) {
            return negative(labelId, listener);
        }

        public Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return negative(label, listener);
        }

        public Builder setNegativeButton(int labelId, DialogInterface.OnClickListener listener) {
            return negative(labelId, listener);
        }
    }
}
