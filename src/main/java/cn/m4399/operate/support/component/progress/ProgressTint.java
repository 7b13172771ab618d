package cn.m4399.operate.support.component.progress;

import android.widget.ImageView;

/**
 * Shows the progress circle in a colour; the name some callers use for {@link ProgressCircle}.
 */
public class ProgressTint {

    public static void apply(ImageView view, int color, long startOffset) {
        ProgressCircle.start(view, color, startOffset);
    }
}
