package cn.m4399.operate.anti;

import android.view.MotionEvent;

/**
 * Receives the ACTION_DOWN touches of the anti-addiction dialogs.
 */
interface TouchListener {
    void onTouch(MotionEvent event);
}
