/*
 * Puts the circle drawable on an ImageView, tints it with the given colour through a colour
 * filter, and starts an endless turn around the view's centre.
 */
package cn.m4399.operate.support.component.progress;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.m4399.operate.ResUtils;

/**
 * Turns an ImageView into a spinning progress circle (m4399_ope_progress_circle) in the given
 * colour.
 */
public class ProgressCircle {

    public static void start(ImageView view, int color, long startOffset) {
        // A null view is ignored, so a caller can pass the result of a lookup that found nothing.
        if (view == null) {
            return;
        }
        view.setImageDrawable(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_progress_circle")));
        view.setColorFilter(color);
        // A pivot at 0.5 of the view's own width and height turns it in place. Each turn takes
        // 1000 ms at an even, linear speed and repeats without end. startOffset delays the first
        // turn, so 500 starts it after half a second.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setStartOffset(startOffset);
        view.startAnimation(rotate);
    }
}
