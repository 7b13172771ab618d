/*
 * Keeps the customer-service content above the soft keyboard by scrolling it by how much shorter
 * the visible window is than the parent view. Each global layout scrolls once at once and marks
 * the fragment's keyboardShown when that amount is positive. It then posts an Adjuster that
 * scrolls again, adding the gap between the visible bottom and the content's bottom. Both passes
 * stop once the fragment's rootView is null.
 */
package cn.m4399.operate.extension.ics;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final CustomerServiceFragment fragment;
    final View contentView;
    final View parentView;

    KeyboardLayoutListener(CustomerServiceFragment fragment, View parent, View content) {
        this.fragment = fragment;
        this.parentView = parent;
        this.contentView = content;
    }

    @Override
    public void onGlobalLayout() {
        if (fragment.rootView == null) {
            return;
        }

        Rect rect = new Rect();
        fragment.rootView.getWindowVisibleDisplayFrame(rect);
        // E.g. a parent of 1920 and a visible frame of 1200 give a scroll of 720; a value of zero
        // or less leaves keyboardShown unchanged.
        int contentViewBottomY = parentView.getMeasuredHeight() - rect.height();
        contentView.scrollTo(0, contentViewBottomY);

        if (contentViewBottomY > 0) {
            fragment.keyboardShown = true;
        }

        // Posted so the second pass runs after this layout callback returns and reads the
        // content's bottom afresh.
        contentView.post(new Adjuster(this));
    }

    private static class Adjuster implements Runnable {
        final KeyboardLayoutListener listener;

        private Adjuster(KeyboardLayoutListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // The fragment may be destroyed between posting and running.
            if (listener.fragment.rootView == null) {
                return;
            }

            Rect rect = new Rect();
            listener.fragment.rootView.getWindowVisibleDisplayFrame(rect);

            int bottom = rect.height();
            int contentCalcBottom = listener.contentView.getBottom();
            // This adds the gap between the visible bottom and the content bottom. For example,
            // visible 1200 and content bottom 1150 give gap = 50 and a scroll of 720 + 50 =
            // 770.
            int gap = bottom - contentCalcBottom;
            int contentViewBottomY = listener.parentView.getMeasuredHeight() - rect.height() + gap;
            listener.contentView.scrollTo(0, contentViewBottomY);

        }
    }
}
