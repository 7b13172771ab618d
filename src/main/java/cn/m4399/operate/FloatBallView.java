/*
 * Shows a non-touchable, pill-shaped bar near the bottom of the screen as a window overlay. It
 * holds an icon and a label, and both switch to pressed variants while a tracked point lies over
 * the bar. Builder computes a Theme of pixel sizes, colours, texts and drawables from the display
 * density and resources, and build hands it to the view. show adds the view to the WindowManager
 * once and hide removes it, while onSizeChanged from ActivityLayoutWatcher moves it when attached.
 * updateHover takes coordinates from the caller and redraws when the hover state changes.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

/**
 * The only constructor is private and takes a Theme, so instances come from Builder.build; the
 * annotation silences lint's demand for the standard View constructors.
 */
@SuppressLint("ViewConstructor")
class FloatBallView extends View implements ActivityLayoutWatcher.LayoutListener {

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final Theme config;
    private final RectF rect;
    private final Paint paint;

    /**
     * The screen size at first, then the size reported to onSizeChanged.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * True while the last updateHover point was inside the hit box; onDraw uses it to pick the
     * pressed text, colour and icon.
     */
    private boolean hovered;
    /**
     * Tracks whether the view is in the WindowManager; it is set before addView and cleared before
     * removal.
     */
    private boolean attached;

    private FloatBallView(final Context context, Theme config) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        rect = new RectF();
        this.config = config;
        layoutParams = WindowHelper.createLayoutParams(context);
        // With FLAG_NOT_TOUCHABLE the window receives no touch events, so hover state comes only
        // through updateHover.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Initial size from WindowHelper, later replaced by the values passed to onSizeChanged.
        Pair<Integer, Integer> screen = WindowHelper.getScreenSize(context);
        screenWidth = screen.first;
        screenHeight = screen.second;

        // Centre alignment makes drawText's x the middle of the label, which the layout in onDraw
        // relies on.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(config.sizes.textSize);
    }

    static Builder builder(Context context) {
        return new Builder(context);
    }

    private void updatePosition(boolean dynamic) {
        // A second show while attached does nothing; only onSizeChanged passes dynamic to move a
        // view that is already attached.
        if (attached && !dynamic)
            return;

        layoutParams.x = 0;
        // The bar's bottom sits bottomMargin above the layout height: with screenHeight 1920, height 150
        // and bottomMargin 30, y is 1740.
        layoutParams.y = screenHeight - config.sizes.height - config.sizes.bottomMargin;

        // The first call adds the view and later dynamic calls update its layout with the new y.
        // WindowManager exceptions are printed, not rethrown.
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listener callback from ActivityLayoutWatcher, not View's own four-argument onSizeChanged.
     * The new size is stored even when detached, so the next show uses it.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;

        if (attached) {
            updatePosition(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        // setColor also sets alpha, so alpha is applied afterwards; 80 of 255 makes the black
        // background translucent.
        paint.setAlpha(80);
        // Half the bar height as the corner radius gives the background round ends.
        int radius = config.sizes.height >> 1;
        int w = config.sizes.width;
        // The background is the theme width, centred in the view and spanning its full height.
        rect.set((getWidth() - w) / 2f, 0, (getWidth() + w) / 2f, getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setAlpha(255);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int y = getHeight() / 2;
        // Baseline that centres the glyphs vertically, since ascent is negative: with y 75, ascent
        // -36 and descent 10, the baseline is 88.
        int offset = (int) (y - (fm.ascent + fm.descent) / 2);
        int ts = config.sizes.textSize;
        // The label centre sits half the text size right of the view centre: a view width of 1080
        // and a text size of 39 give 559.
        int selfWidth = (ts + getWidth()) >> 1;
        int t = y - ts / 2;
        int b = y + ts / 2;

        String txt = hovered ? config.icons.pressedText : config.icons.text;
        paint.setColor(hovered ? config.colors.pressedColor : config.colors.normalColor);
        canvas.drawText(txt, selfWidth, offset, paint);
        // The icon is a square of side textSize ending half a label width left of the view centre.
        // With width 1080 and label width 200 it spans 401 to 440, and the shifted label starts at
        // 459.
        int iconright = getWidth() / 2 - (int) paint.measureText(txt) / 2;
        int iconleft = iconright - ts;
        Drawable drawable = hovered ? config.icons.pressedIcon : config.icons.icon;
        // The icon spans textSize vertically, centred on the view's middle.
        drawable.setBounds(iconleft, t, iconright, b);
        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Width is screenWidth and height is the theme height, both with the mode of the width spec.
        int w = MeasureSpec.makeMeasureSpec(screenWidth, mode);
        int h = MeasureSpec.makeMeasureSpec(config.sizes.height, mode);
        super.onMeasure(w, h);
    }

    void show() {
        // Adds the view on the first call; calls made while it is already attached change nothing.
        updatePosition(false);
    }

    void hide() {
        // The flag is cleared before removal, so a removal that throws still lets a later show add
        // the view again.
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void updateHover(int x, int y) {
        // Both coordinates are shifted by topMargin before the test: at density 3 a y of 1700 is
        // tested as 1790.
        x += config.sizes.topMargin;
        y += config.sizes.topMargin;
        // Hit box is the centred band of the theme width, spanning vertically from getHeight()
        // plus bottomMargin above screenHeight down to bottomMargin above it, edges excluded. Redraws
        // only when the state changes.
        boolean ret = x > (screenWidth - config.sizes.width) / 2
                && x < (screenWidth + config.sizes.width) / 2
                && y > (screenHeight - getHeight() - config.sizes.bottomMargin)
                && y < (screenHeight - config.sizes.bottomMargin);
        if (ret != hovered) {
            hovered = ret;
            invalidate();
        }
    }

    /**
     * Hover state from the most recent updateHover call.
     */
    public boolean isHovered() {
        return hovered;
    }

    /**
     * Pixel sizes, colours, labels and drawables set once by Builder.initTheme; one instance is
     * shared by every view its builder creates.
     */
    private static class Theme {
        final ColorConfig colors = new ColorConfig();
        final SizeConfig sizes = new SizeConfig();
        final IconConfig icons = new IconConfig();

        class IconConfig {

            Drawable icon;
            String text;

            Drawable pressedIcon;
            String pressedText;
        }

        class SizeConfig {

            int height;
            int width;
            int bottomMargin;
            int topMargin;
            int textSize;
        }

        class ColorConfig {

            int normalColor;
            int pressedColor;
        }
    }

    static class Builder {
        private final Context context;
        private final Theme theme;

        private Builder(Context context) {
            this.context = context;
            theme = new Theme();
            initTheme();
        }

        private void initTheme() {
            // Pixels per dp and per sp. At density 3 and default font scale, height is 150, width
            // 900, bottomMargin 30 and topMargin 90 pixels.
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, context.getResources().getDisplayMetrics());
            float scaleDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                    context.getResources().getDisplayMetrics());
            // Both are opaque ARGB colours, for the label in its normal and pressed states.
            theme.colors.normalColor = 0xFFFFFFFF;
            theme.colors.pressedColor = 0xFFFF9515;
            theme.sizes.height = (int) (density * 50);
            theme.sizes.width = (int) (density * 300);
            theme.sizes.bottomMargin = (int) (density * 10);
            theme.sizes.textSize = (int) (13 * scaleDensity);
            theme.sizes.topMargin = (int) (density * 30);
            // Texts and drawables are looked up by resource name through ResUtils, so those names
            // must exist in the app package.
            theme.icons.text = ResUtils.getStringById(
                    ResUtils.getStringId("m4399_ope_fab_close_area_content"));
            theme.icons.pressedText = ResUtils.getStringById(
                    ResUtils.getStringId("m4399_ope_fab_close_area_content_in"));
            theme.icons.icon = ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ball_rubbish"));
            theme.icons.pressedIcon = ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ball_rubbish_in"));
        }

        FloatBallView build() {
            // Each call creates a new view that shares this builder's Theme.
            return new FloatBallView(context, theme);
        }
    }
}
