package cn.m4399.operate;

import android.content.Context;

/**
 * Operations on a view that can be posted to, moved, sized, faded, hidden and enabled, and told
 * about drags, touch-up, settling, expand changes, taps and long presses.
 */
interface PlayerView {
    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    boolean removeCallbacks(Runnable runnable);

    void notifySettled();

    void hide();

    void setEnabled(boolean enabled);

    int getPaddingTop();

    int getWidth();

    int getHeight();
    
    void setHidden(boolean hidden);

    void setBallAlpha(int alpha);

    void notifyDragged(int x, int y);

    int getScreenHeight();

    void notifyTouchUp();

    void notifyExpandChanged(boolean expanded);

    Context getContext();

    int getSize();
    
    void moveBy(int dx, int dy);
    
    void setLogoInverted(boolean inverted);

    int getPositionX();

    int getPositionY();

    int getScreenWidth();

    void handleTap(boolean expanded);

    void handleLongPress(boolean expanded);
}
