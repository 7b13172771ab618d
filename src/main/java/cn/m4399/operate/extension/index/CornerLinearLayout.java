/*
 * LinearLayout that clips its content to a shape with 10dp rounded corners chosen by screen
 * orientation: in portrait the two top corners are rounded, otherwise the two left corners are. On
 * Lollipop and later the clipping uses a rounded outline whose rectangle extends past the square
 * edge by one radius, so only the wanted corners appear rounded. On older versions onDraw clips
 * the canvas to a path built from the per-corner radii and the size saved in onMeasure.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

public class CornerLinearLayout extends LinearLayout {
    /**
     * Eight values, an x and a y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, as Path.addRoundRect expects.
     */
    private final float[] cornerRadii = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    private final int cornerRadius = UserCenterUtils.dp2px(10);
    private final boolean flatBottom;

    private int measuredHeight;
    private int measuredWidth;

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        flatBottom = UserCenterUtils.isPortrait();
        // With radius r, portrait gives r to top-left and top-right and 0 to both bottom corners;
        // landscape gives r to top-left and bottom-left and 0 to the right corners.
        setCornerRadii(cornerRadius,
                flatBottom ? cornerRadius : 0f,
                0f,
                flatBottom ? 0f : cornerRadius);
    }

    private void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topLeft;
        cornerRadii[2] = topRight;
        cornerRadii[3] = topRight;
        cornerRadii[4] = bottomRight;
        cornerRadii[5] = bottomRight;
        cornerRadii[6] = bottomLeft;
        cornerRadii[7] = bottomLeft;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Saved for building the clip path in onDraw on versions before Lollipop.
        measuredHeight = getMeasuredHeight();
        measuredWidth = getMeasuredWidth();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Portrait pushes the bottom edge down by one radius and landscape pushes the
                    // right edge out by one radius, so the rounded corners on that side fall
                    // outside the view and only the other two show.
                    outline.setRoundRect(0,
                            0,
                            flatBottom ? view.getWidth() : view.getWidth() + cornerRadius,
                            flatBottom ? view.getHeight() + cornerRadius : view.getHeight(),
                            cornerRadius);
                }
            });
            setClipToOutline(true);
        } else {
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            Path path = new Path();
            path.addRoundRect(new RectF(0, scrollY, scrollX + measuredWidth, scrollY + measuredHeight),
                    cornerRadii, Path.Direction.CW);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
