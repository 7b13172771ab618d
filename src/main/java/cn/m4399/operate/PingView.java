/*
 * Draws a square floating badge that shows a logo, a lock icon, or a ping reading on a coloured
 * level background, with an optional red dot. PingViewBuilder fills a Style with sizes, drawables,
 * thresholds and the current ping text, and onDraw reads that Style on every frame. The setters
 * invalidate only on a real change. updateProgress sets a progress value that shifts and rotates
 * the canvas toward the mode's edge, and the lock icon, text and dot move with it.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

@SuppressLint("ViewConstructor")
class PingView extends View {
    static final int MODE_LEFT = 1;
    static final int MODE_RIGHT = 2;
    static final int MODE_UP = 3;
    static final int MODE_DOWN = 4;

    static final float MIN_PROGRESS = 0.0f;
    private static final float COS_45 = 0.707106781f;
    /**
     * Caps the shown ping, keeping the text to at most four digits.
     */
    private static final int MAX_PING = 9999;
    final Style style;
    private final Paint paint;

    /**
     * Edge the drawing moves toward as progress grows; any value other than UP, LEFT or RIGHT
     * takes the plain downward shift in onDraw.
     */
    int mode = MODE_LEFT;
    private boolean highlighted;
    private boolean inverted;
    private boolean showDot;
    private boolean animating;
    private boolean hasPing;
    private int level;
    private int alpha = 255;
    /**
     * At 0 the view is at rest; at 1 the drawing is shifted by half its size.
     */
    private float progress;
    private int rotation;

    PingView(Context context, Style style) {
        super(context);
        this.style = style;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is copied into the paint once, so later changes to metrics.textSize do not
        // reach it.
        paint.setTextSize(style.metrics.textSize);
    }

    static PingViewBuilder newBuilder(Context context) {
        return new PingViewBuilder(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int m = style.metrics.size;
        int centerOffset = m / 2;

        // Rotate or translate the canvas according to the progress.
        if (progress > MIN_PROGRESS) {
            if (mode == MODE_UP) {
                float px = centerOffset;
                float py = (1 - progress) * centerOffset;
                canvas.rotate(rotation, px, py);
                canvas.translate(0, -progress * centerOffset);
            } else if (mode == MODE_LEFT) {
                float px = (1 - progress) * centerOffset;
                float py = centerOffset;
                canvas.rotate(rotation, px, py);
                canvas.translate(-progress * centerOffset, 0);
            } else if (mode == MODE_RIGHT) {
                float px = centerOffset;
                float py = centerOffset;
                canvas.rotate(rotation, px * (progress + 1), py);
                canvas.translate(centerOffset * progress, 0);
            } else {
                canvas.translate(0, centerOffset * progress);
            }
        }

        // Draw background with logo or ping icon.
        Drawable d;
        // A known ping always shows its level icon. Without one, highlighting picks the lock icon;
        // otherwise the logo's normal or inverted variant is used.
        if (hasPing && highlighted) {
            d = style.images.pingLevelIcons[level];
        } else if (hasPing) {
            d = style.images.pingLevelIcons[level];
        } else if (highlighted) {
            d = style.images.lockIcon;
        } else {
            d = style.images.logoIcons[inverted ? 1 : 0];
        }
        d.setBounds(0, 0, m, m);
        // Alpha applies only to this background drawable, not to the lock icon, text or dot.
        d.setAlpha(alpha);
        d.draw(canvas);

        // Draw ping lock icon and text.
        if (hasPing && highlighted) {
            // While animating, the small lock icon starts centred above the middle and slides with
            // progress: right and down in MODE_LEFT, left and down in MODE_RIGHT, and straight
            // down by 1.6 icon sizes in MODE_UP.
            if (animating) {
                int side = style.metrics.iconSize;
                int sx = centerOffset - side / 2;
                int sy = (int) (centerOffset - side * 1.3);
                float offsetX = side * 0.8f;
                Drawable d1 = style.images.pingLockIcon;
                if (mode == MODE_LEFT) {
                    sx += offsetX * progress;
                    sy += offsetX * progress;
                } else if (mode == MODE_RIGHT) {
                    sx -= offsetX * progress;
                    sy += offsetX * progress;
                } else if (mode == MODE_UP) {
                    sy += offsetX * 2 * progress;
                }
                int ex = sx + side;
                int ey = sy + side;
                d1.setBounds(sx, sy, ex, ey);
                d1.draw(canvas);
            } else {
                int side = style.metrics.iconSize;
                Drawable d1 = style.images.pingLockIcon;
                int sx = centerOffset - side / 2;
                // At rest the lock spans 1.3 to 0.3 icon sizes above the centre. For example, an
                // icon size of 8 and a centre of 30 give a top of 19 and a bottom of 27, with the
                // number drawn below.
                d1.setBounds(sx, (int) (centerOffset - side * 1.3), centerOffset + side / 2, (int) (centerOffset - side * 0.3));
                d1.draw(canvas);

                paint.setColor(style.colors.textColor);

                Paint.FontMetrics metrics = paint.getFontMetrics();
                float textHeight = metrics.descent - metrics.ascent;
                canvas.drawText(style.images.pingText, centerOffset, centerOffset + textHeight * 2 / 3, paint);
            }
        } else if (hasPing) {
            paint.setColor(style.colors.textColor);

            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            // Animating drops the number by one text height per unit of progress and hides the
            // unit. At rest the number sits just above the centre with the unit below it.
            if (animating) {
                canvas.drawText(style.images.pingText, centerOffset, centerOffset - textHeight / 6 + textHeight * progress, paint);
            } else {
                canvas.drawText(style.images.pingText, centerOffset, centerOffset - textHeight / 6, paint);
                canvas.drawText(style.images.unit, centerOffset, centerOffset + textHeight * 2 / 3, paint);
            }
        }

        // Draw the dot on the ping view.
        if (showDot) {
            int r = style.metrics.dotRadius;
            paint.setColor(Color.RED);
            // Places the dot on a circle of radius centre minus r, on the top-left diagonal. With
            // size 60 and r 4, sx = sy = 30 - 26 * 0.7071 ≈ 11.6. In MODE_LEFT, x runs from 11.6
            // at progress 0 to 48.4 at progress 1, mirroring the dot to the top-right; MODE_UP
            // does the same for y.
            float sx = centerOffset - (centerOffset - r) * COS_45;
            float sy = sx;
            if (animating && mode == MODE_LEFT) {
                sx = centerOffset + ((r - centerOffset + (centerOffset - r) * 2 * progress) * COS_45);
            } else if (animating && mode == MODE_UP) {
                sy = centerOffset + ((r - centerOffset + (centerOffset - r) * 2 * progress) * COS_45);
            }
            canvas.drawCircle(sx, sy, r, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes a square of the configured size.
        int m = style.metrics.size;
        setMeasuredDimension(m, m);
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            invalidate();
        }
    }

    public int getSize() {
        return style.metrics.size;
    }

    /**
     * Returns early when progress is unchanged, so a new rotation alone is not applied. animating
     * is recomputed on each call. It becomes true only for a highlighted ping, or an unhighlighted
     * ping in MODE_UP, with progress above zero. Both ping cases force rotation to 0, so only the
     * translation runs. Negative progress updates state but skips the redraw.
     */
    void updateProgress(int rotation, float progress) {
        if (progress == this.progress) return;

        animating = false;
        this.progress = progress;
        if (highlighted && hasPing) {
            if (progress > MIN_PROGRESS) {
                this.rotation = 0;
                animating = true;
            } else {
                this.rotation = 0;
            }
        } else if (!highlighted && hasPing && mode == MODE_UP) {
            if (progress > MIN_PROGRESS) {
                this.progress = progress;
                this.rotation = 0;
                animating = true;
            } else {
                this.rotation = 0;
            }
        } else if (rotation != this.rotation) {
            this.rotation = rotation;
        }

        if (progress >= MIN_PROGRESS) {
            invalidate();
        }
    }

    void setDrawableAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setInverted(boolean inverted) {
        if (inverted != this.inverted) {
            this.inverted = inverted;
            invalidate();
        }
    }

    void setShowDot(boolean showDot) {
        if (this.showDot != showDot) {
            this.showDot = showDot;
            invalidate();
        }
    }

    void setPingValue(int ping) {
        // hasPing is decided before clamping. A value of zero or below clears it, yet the level
        // and text are still updated, e.g. 0 gives level 0 and text "0".
        hasPing = ping > 0;
        if (ping > MAX_PING) {
            ping = MAX_PING;
        }
        // pingText must hold an integer string, or parseInt throws; the builder's default of "-1"
        // lets the first real value always count as a change. Equal values redraw nothing.
        if (Integer.parseInt(style.images.pingText) != ping) {
            // 0:good, 1:medium, 2:bad;
            if (ping < style.metrics.lowThreshold) {
                level = 0;
            } else if (ping < style.metrics.highThreshold) {
                level = 1;
            } else {
                level = 2;
            }
            style.images.pingText = String.valueOf(ping);
            // A new value that arrives while highlighted and shifted switches straight to the
            // animating layout with no rotation.
            if (progress > MIN_PROGRESS && highlighted) {
                animating = true;
                rotation = 0;
            }
            invalidate();
        }
    }

    /**
     * Mutable configuration read on every draw. setPingValue writes pingText back into it, so
     * views given the same Style share their displayed number.
     */
    static class Style {
        final Colors colors = new Colors();
        final Metrics metrics = new Metrics();
        final Images images = new Images();

        class Colors {
            int textColor;
        }

        class Metrics {
            int size;
            int textSize;
            int dotRadius;
            int iconSize;
            int dockEdge;
            /**
             * Both thresholds are exclusive: a ping below lowThreshold is level 0, below
             * highThreshold level 1, and level 2 otherwise.
             */
            int lowThreshold;
            int highThreshold;
        }

        class Images {
            /**
             * pingLevelIcons is indexed by level 0 to 2, and logoIcons by 0 for normal and 1 for
             * inverted.
             */
            Drawable[] pingLevelIcons;
            Drawable[] logoIcons;
            Drawable lockIcon;
            Drawable pingLockIcon;
            String pingText;
            String unit;
        }
    }

    static class PingViewBuilder {
        private final Context context;
        private final Style style;

        /**
         * Defaults are applied here, so any setter called before build overrides them.
         */
        private PingViewBuilder(Context context) {
            this.context = context;
            this.style = new Style();
            applyDefaults();
        }

        private void applyDefaults() {
            // Pixels per dp and per sp, so 60 dp becomes 120 px at density 2, and the text follows
            // the user's font scale.
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    context.getResources().getDisplayMetrics());
            float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                    context.getResources().getDisplayMetrics());

            style.metrics.size = (int) (60 * density);
            style.metrics.textSize = (int) (9 * scale);
            style.metrics.dotRadius = (int) (4 * density);
            style.metrics.iconSize = (int) (8 * density);
            style.metrics.dockEdge = 0;
            style.metrics.lowThreshold = 3000;
            style.metrics.highThreshold = 6000;

            style.colors.textColor = 0xFFFFFFFF;

            style.images.pingLevelIcons = new Drawable[]{
                    ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ping_green")),
                    ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ping_orange")),
                    ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ping_red")),
            };
            style.images.logoIcons = new Drawable[]{
                    ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_one_normal")),
                    ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_one_hide")),
            };
            style.images.lockIcon = ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_lock"));
            style.images.pingLockIcon = ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ping_lock"));
            style.images.pingText = "-1";
            style.images.unit = "ms";
        }

        /**
         * Styles 1 to 3 replace both logo variants. Any other value keeps the current pair, which
         * starts as the defaults.
         */
        PingViewBuilder setLogoStyle(int logoStyle) {
            Drawable[] logoIcons;
            if (logoStyle == 1) {
                logoIcons = new Drawable[]{
                        ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_two_normal")),
                        ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_two_hide")),
                };
            } else if (logoStyle == 2) {
                logoIcons = new Drawable[]{
                        ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_three_normal")),
                        ResUtils.getDrawable(ResUtils.getDrawableId("m4399"
                                + "_ope_pop_logo_three_hide")),
                };
            } else if (logoStyle == 3) {
                logoIcons = new Drawable[]{
                        ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_four_normal")),
                        ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_pop_logo_four_hide")),
                };
            } else {
                logoIcons = this.style.images.logoIcons;
            }
            this.style.images.logoIcons = logoIcons;
            return this;
        }

        PingViewBuilder setDockEdge(int dockEdge) {
            this.style.metrics.dockEdge = dockEdge;
            return this;
        }

        PingViewBuilder setThresholds(int lowThreshold, int highThreshold) {
            // No check is made that low is below high; the level is chosen by comparing against
            // low first.
            this.style.metrics.lowThreshold = lowThreshold;
            this.style.metrics.highThreshold = highThreshold;
            return this;
        }

        public FloatingView build() {
            return new FloatingView(context, style);
        }
    }
}
