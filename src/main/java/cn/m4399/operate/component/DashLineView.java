/*
 * Draws a single dashed line centred in the view, styled entirely from the view's tag string. The
 * constructor reads the tag as "orientation,color,dash length,gap length" and builds one reusable
 * Paint with a dash effect. onDraw then rebuilds a reusable Path along the view's middle on every
 * pass. The stroke is as thick as the view, so the line fills its cross-axis.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.ResUtils;

public class DashLineView extends View {
    /**
     * Matched case-insensitively against the first tag field; any other value gives a vertical
     * line.
     */
    private static final String ORIENTATION_HORIZONTAL = "h";
    private final boolean horizontal;
    private final Paint paint;
    private final Path path;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Tag format: orientation,color,dash length,gap length
        final String design = ((String) getTag()).replaceAll("\\s*", "");
        final String[] params = design.split(",");
        horizontal = ORIENTATION_HORIZONTAL.equalsIgnoreCase(params[0]);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(parseColor(params[1]));
        paint.setStyle(Paint.Style.STROKE);
        // The dash and gap fields must be integers in dp and are converted to pixels. Phase 0
        // makes the pattern begin with a dash at the path start.
        paint.setPathEffect(new DashPathEffect(new float[] {
                ResUtils.dpToPx(Integer.parseInt(params[2])), ResUtils.dpToPx(Integer.parseInt(params[3]))
        }, 0));
        path = new Path();
    }

    /**
     * A colour string that Color.parseColor rejects falls back to transparent, so the line becomes
     * invisible instead of failing construction.
     */
    private int parseColor(String color) {
        int parsed = 0;
        try {
            parsed = Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            parsed = getResources().getColor(android.R.color.transparent);
        }
        return parsed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        // The path is rebuilt on each draw because the view's size can change between passes.
        path.reset();
        if (horizontal) {
            // The stroke width equals the full height and the line runs at h >> 1; for h = 3 the
            // line sits at y = 1 and covers the whole height.
            paint.setStrokeWidth(h);
            path.moveTo(0, h >> 1);
            path.lineTo(w, h >> 1);
        } else {
            paint.setStrokeWidth(w);
            path.moveTo(w >> 1, 0);
            path.lineTo(w >> 1, h);
        }
        canvas.drawPath(path, paint);
    }
}
