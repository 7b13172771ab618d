/*
 * Floating ball shown in its own window through WindowManager. A DragTouchListener gets every
 * touch event and calls back moveBy, hide and the notify methods. Position is kept twice:
 * posX/posY may sit up to half the ball's size past a screen edge, while layoutParams stays fully
 * on screen and is what the window uses. attach adds the window with whatever layoutParams holds,
 * so restoreLocation places it first from fractions of screen size saved in preferences named
 * after the class. Most events are forwarded to an optional FloatingViewListener.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.component.ScreenUtils;

class FloatingView extends PingView implements ActivityLayoutWatcher.LayoutListener, PlayerView {

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;

    /**
     * Holds the drag, hide and edge state that moveBy and saveLocation read back: down position,
     * edge mode, rotation and edge fraction.
     */
    private final DragTouchListener touchHandler = new DragTouchListener(this);

    private FloatingViewListener mListener;
    private boolean hasAttached;
    private int lastLayoutX;
    private int lastLayoutY;

    private int posX;
    private int posY;
    private int screenWidth;
    private int screenHeight;

    FloatingView(Context context, Style style) {
        super(context, style);

        layoutParams = ScreenUtils.createLayoutParams(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the constructor returns early, and screen width and height stay
        // 0.
        if (null == windowManager) {
            return;
        }

        Pair<Integer, Integer> sizes = ScreenUtils.getScreenSize(context);
        screenWidth = sizes.first;
        screenHeight = sizes.second;
    }

    /**
     * Clamps the layout position to [0, screen - size] and the stored position to [-size/2, screen
     * - size/2], where size is getSize(). With width 1080, size 100 and x = -70,
     * layoutParams.x becomes 0 and posX becomes -50.
     */
    private void updatePosition(int x, int y) {
        layoutParams.x = posX = x;
        layoutParams.y = posY = y;
        int padding = super.getSize() / 2;
        int size = super.getSize();
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - size) {
            layoutParams.x = screenWidth - size;
        }
        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - size) {
            layoutParams.y = screenHeight - size;
        }

        if (x < -padding) {
            posX = -padding;
        } else if (x > screenWidth - padding) {
            posX = screenWidth - padding;
        }
        if (y < -padding) {
            posY = -padding;
        } else if (y > screenHeight - padding) {
            posY = screenHeight - padding;
        }
    }

    /**
     * The view is added only once, but the auto-hide timer is rescheduled on every call.
     */
    void attach() {
        if (!hasAttached) {
            hasAttached = true;
            windowManager.addView(this, layoutParams);
        }

        touchHandler.scheduleHide();
    }

    void detach() {
        if (hasAttached) {
            // The pending hide is cancelled before removal. hasAttached is cleared before
            // removeViewImmediate, so if removal throws, a later detach does nothing.
            touchHandler.cancelHide();

            hasAttached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    boolean isShowing() {
        return hasAttached;
    }

    @SuppressLint("ApplySharedPref")
    void saveLocation(boolean useTouch) {
        float px = useTouch ? touchHandler.downX : layoutParams.x;
        float py = useTouch ? touchHandler.downY : layoutParams.y;
        float pctX = px / screenWidth;
        float pctY = py / screenHeight;

        Preferences.of(getClass().getName()).putFloat("pctX", pctX).commit();
        Preferences.of(getClass().getName()).putFloat("pctY", pctY).commit();
    }

    void restoreLocation() {
        // -1 is the default that marks no saved location. A saved pctX of 0.5 on a 1080 wide
        // screen restores x as 540.
        float pctX = Preferences.of(getClass().getName()).getFloat("pctX", -1.0f);
        float pctY = Preferences.of(getClass().getName()).getFloat("pctY", -1.0f);
        int x = (int) (pctX * screenWidth);
        int y = (int) (pctY * screenHeight);
        // Docking applies only when both fractions are missing. dockEdge 1 centers the ball on the
        // bottom edge, 2 on the right edge, and 3 on the top edge. Any other value places it at
        // the middle of the left edge. The status bar height is added to x for the top edge in
        // portrait, and to y for the left edge in landscape.
        if (pctX == -1.0f && pctY == -1.0f) {
            int dockEdge = super.style.metrics.dockEdge;
            if (dockEdge == 1) {
                updatePosition((screenWidth - super.getSize()) / 2, screenHeight - super.getSize());
            } else if (dockEdge == 2) {
                updatePosition(screenWidth - super.getSize(), (screenHeight - super.getSize()) / 2);
            } else if (dockEdge == 3) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    updatePosition((screenWidth - super.getSize()) / 2 + ActivityUtil.getStatusBarHeight(), 0);
                } else {
                    updatePosition((screenWidth - super.getSize()) / 2, 0);
                }
            } else {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    updatePosition(0, (screenHeight - super.getSize()) / 2);
                } else {
                    updatePosition(0, (screenHeight - super.getSize()) / 2 + ActivityUtil.getStatusBarHeight());
                }
            }
        } else {
            updatePosition(x, y);
        }
    }

    void setListener(FloatingViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        // Size changes are ignored while detached, so the constructor's sizes remain until then.
        // On a change the hide timer is rescheduled, but the position is not recomputed.
        if (!hasAttached) {
            return;
        }

        if (newWidth != screenWidth || newHeight != screenHeight) {
            screenWidth = newWidth;
            screenHeight = newHeight;

            touchHandler.scheduleHide();
        }
    }

    // Events

    @Override
    public void moveBy(int dx, int dy) {
        if (!hasAttached) {
            return;
        }

        // Relative distance from the initial position to current expected.
        posX += dx;
        posY += dy;
        // posX/posY accumulate every delta and are then clamped, so dragging far off screen cannot
        // push them beyond half the ball's size past the edge.
        updatePosition(posX, posY);
        touchHandler.updateEdgeState(posX, posY);
        super.mode = touchHandler.edgeMode;
        super.updateProgress(touchHandler.rotation, touchHandler.edgeFraction);

        // The window update is skipped when the clamped layout position is unchanged. For example,
        // with the ball held at the left edge, posX moves from 0 toward -50 while layoutParams.x
        // stays 0.
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) {
            return;
        }
        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling, including the return value, comes from the drag listener.
        return touchHandler.onTouchEvent(event);
    }

    @Override
    public void hide() {
        // Only forwards to the listener's onTouchDown; the view itself is left as is.
        if (null != mListener) {
            mListener.onTouchDown();
        }
    }

    @Override
    public void notifySettled() {
        if (null != mListener) {
            mListener.onSettled();
        }
    }

    @Override
    public void notifyExpandChanged(boolean expanded) {
        if (null != mListener) {
            mListener.onExpandChanged(expanded);
        }
    }

    @Override
    public void setHidden(boolean enabled) {
        // Inverts the drawn ball and reports the hidden flag to the listener.
        super.setInverted(enabled);
        if (null != mListener) {
            mListener.onHideChanged(enabled);
        }
    }

    @Override
    public void notifyTouchUp() {
        if (null != mListener) {
            mListener.onTouchUp();
        }
    }

    @Override
    public void notifyDragged(int x, int y) {
        if (null != mListener) {
            mListener.onPositionChanged(x, y);
        }
    }

    @Override
    public void setBallAlpha(int alpha) {
        super.setDrawableAlpha(alpha);
    }

    @Override
    public void setLogoInverted(boolean inverted) {
        super.setInverted(inverted);
    }

    @Override
    public int getPositionX() {
        // May be negative, down to minus half the ball size, because it is the unclamped position.
        return posX;
    }

    @Override
    public int getPositionY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void handleTap(boolean expanded) {
        notifyExpandChanged(expanded);
    }

    @Override
    public void handleLongPress(boolean expanded) {
        setHighlighted(expanded);
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Receives the ball's events. Every call is skipped while no listener is set.
     */
    public interface FloatingViewListener {
        void onExpandChanged(boolean expand);

        void onTouchDown();

        void onTouchUp();

        void onPositionChanged(int x, int y);

        void onHideChanged(boolean isHide);

        void onSettled();
    }
}
