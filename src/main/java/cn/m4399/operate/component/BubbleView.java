/*
 * Builds a popup banner through chained setters, then shows it on the main thread after an
 * optional delay. The popup is anchored to the decor view of whichever activity the SDK holds when
 * that delay ends. The window field doubles as the shown flag: show adds nothing while it is set,
 * and hide clears it so the same bubble can be shown again. Auto-hide posts the hider runnable on
 * the content view, and hide removes that post, so an early hide leaves no pending dismissal.
 * destroy drops the view, after which show returns at once.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;

/**
 * Banner shown over the current activity in a popup window at the top of the screen, hidden
 * again after its timeout when auto-hide is on. Callers build it under several names
 * (builder/create/obtain, anchor/setView/bindView...); each sets the one field.
 */
public class BubbleView {
    /**
     * The content view; anchor, setView or bindView must set it before the listener setters, which
     * call it directly, and before show, which returns early while it is null.
     */
    private View view;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private int animation;
    private int offsetY;
    /**
     * Milliseconds before the popup appears; 0 by default, so the window is created on the next
     * main-loop turn.
     */
    private long delay;
    /**
     * Milliseconds the popup stays up when auto-hide is on; 0 or less keeps it up until hide is
     * called.
     */
    private long timeout;
    private boolean autoHide = true;
    /**
     * Set exactly while a popup made by show is up; hide resets it to null.
     */
    private PopupWindow window;
    /**
     * Kept as one instance so hide can cancel the exact runnable that show posted on the view.
     */
    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public static BubbleView builder() {
        return new BubbleView();
    }

    public static BubbleView create() {
        return builder();
    }

    public static BubbleView obtain() {
        return builder();
    }

    public BubbleView anchor(View view) {
        this.view = view;
        return this;
    }

    public BubbleView setView(View view) {
        return anchor(view);
    }

    public BubbleView bindView(View view) {
        return anchor(view);
    }

    public BubbleView gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /** Window animation style. */
    public BubbleView animation(int animation) {
        this.animation = animation;
        return this;
    }

    public BubbleView width(int width) {
        this.width = width;
        return this;
    }

    public BubbleView setWidth(int width) {
        return width(width);
    }

    /** Wait before the bubble appears once shown. */
    public BubbleView delay(long delay) {
        this.delay = delay;
        return this;
    }

    public BubbleView setOffset(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public BubbleView setOffsetY(int offsetY) {
        return setOffset(offsetY);
    }

    public BubbleView setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    public BubbleView setTimeout(String tag, long timeout) {
        this.timeout = timeout;
        return this;
    }

    public BubbleView setAutoDismiss(long timeout, boolean autoHide) {
        this.timeout = timeout;
        return setAutoHide(autoHide);
    }

    public BubbleView setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    public BubbleView setActionListener(int id, View.OnClickListener listener) {
        view.findViewById(id).setOnClickListener(listener);
        return this;
    }

    /** Shows the action label (view m4399_ope_id_tv_action) that runs listener. */
    public BubbleView setAction(CharSequence label, View.OnClickListener listener) {
        // When the view lacks this id or the label is empty, nothing changes, and the action keeps
        // the visibility the layout gives it.
        TextView action = view.findViewById(ResUtils.getIdId("m4399_ope_id_tv_action"));
        if (action != null && !TextUtils.isEmpty(label)) {
            action.setText(label);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Forces auto-hide on with this timeout; show(3000) dismisses three seconds after the popup
     * appears, not after this call, because the timer starts once the window is up.
     */
    public void show(long timeout) {
        this.timeout = timeout;
        show(true);
    }

    /**
     * Shows the bubble, after its delay, over the SDK's current activity at that time; nothing
     * happens without one.
     */
    public void show(boolean autoHide) {
        // This argument replaces any value set earlier by setAutoHide or setAutoDismiss.
        this.autoHide = autoHide;
        if (view == null) {
            return;
        }
        Runnable shower = new Runnable() {
            @Override
            public void run() {
                Activity activity = SdkContext.getInstance().getActivity();
                // A second show before hide finds the window set and adds nothing; a finished or
                // missing activity also stops the show here.
                if (window != null || !ActivityUtils.isAlive(activity)) {
                    return;
                }
                // Height is always wrap-content; only the width can be configured.
                window = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (animation != 0) {
                    window.setAnimationStyle(animation);
                }
                // offsetY is measured from the edge the gravity picks, which is the top by
                // default.
                window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, offsetY);
                if (BubbleView.this.autoHide && timeout > 0) {
                    view.postDelayed(hider, timeout);
                }
            }
        };
        // Posting to the main looper lets show be called from any thread, since the popup has to
        // be created there.
        new Handler(Looper.getMainLooper()).postDelayed(shower, delay);
    }

    public void hide() {
        if (view != null) {
            // Cancels a pending auto-hide so it cannot dismiss a later showing of this bubble.
            view.removeCallbacks(hider);
        }
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    public void dismiss() {
        hide();
    }

    public void close() {
        hide();
    }

    public void destroy() {
        hide();
        // Without the view, later calls to show return at once.
        view = null;
    }
}
