package cn.m4399.operate;

import android.content.Context;

/**
 * Signatures such as post, getWidth, getPaddingTop and getContext match android.view.View. A View
 * subclass therefore supplies those methods.
 */
interface PlayerView {
    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    boolean removeCallbacks(Runnable runnable);

    void show();

    void hide();

    void setEnabled(boolean enabled);

    int getPaddingTop();

    int getWidth();

    int getHeight();
    
    void setHidden(boolean hidden);

    void setProgress(int progress);

    void setPosition(int position, int timeInSeconds);

    int getDuration();

    void reset();

    void setScreenOn(boolean screenOn);

    Context getContext();

    int getCurrentPosition();
    
    void setSize(int width, int height);
    
    void setMuted(boolean mute);

    int getPositionX();

    int getPositionY();

    int getScreenWidth();

    void handleTap(boolean expanded);

    void handleLongPress(boolean expanded);
}
