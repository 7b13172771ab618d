/*
 * A horizontal bar with a maximum of 100 that animates rises, jumps straight to lower values, and
 * hides itself once progress reaches 100.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Horizontal page-load bar: moves to the new progress, and hides itself at 100.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void changeProgress(int progress, boolean smooth) {
        setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        // Only a rise is animated, through the progress property over 200 ms. A drop, such as 10
        // after 80 when a new page starts, is set at once. At 100 the bar is already gone before
        // any animation runs.
        if (smooth && progress > getProgress()) {
            ObjectAnimator.ofInt(this, "progress", getProgress(), progress).setDuration(200).start();
        } else {
            setProgress(progress);
        }
    }
}
