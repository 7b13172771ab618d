package cn.m4399.operate.support.component.progress;

import android.widget.ImageView;

import cn.m4399.operate.ResUtils;

/**
 * Progress circle in the default progress colour.
 */
public class ProgressAnimation {

    public static void start(ImageView view) {
        ProgressCircle.start(view, ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")), 0);
    }
}
