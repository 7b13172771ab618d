/*
 * Wraps one Handler on the main looper, so every runnable posted through it runs on the main
 * thread; repeating work is a chain where each run posts the next. Cancelling affects only this
 * instance's handler, so separate schedulers do not touch each other.
 */
package cn.m4399.operate.anti;

import android.os.Handler;
import android.os.Looper;

/**
 * Post runnables to main looper.
 */
final class MainThreadScheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    void scheduleRepeating(final Runnable runnable, final long delayMillis) {
        // Integer.MAX_VALUE runs is in effect unlimited; the chain stops when cancelled.
        postRepeated(runnable, delayMillis, Integer.MAX_VALUE);
    }

    void postRepeated(final Runnable runnable, final long delayMillis, final int count) {
        if (count <= 0) {
            return;
        }

        // A zero or negative delay posts the runnable once and does not repeat.
        if (delayMillis <= 0) {
            handler.post(runnable);
            return;
        }

        // The first run comes after one delay; if runnable throws, the next one is never posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();

                postRepeated(runnable, delayMillis, count - 1);
            }
        }, delayMillis);
    }

    void cancelAll() {
        // Removes every pending callback and message of this handler, ending all chains.
        handler.removeCallbacksAndMessages(null);
    }

    void cancelAllDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    /**
     * Removes only pending posts of this exact Runnable object.
     */
    void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delayMills) {
        handler.postDelayed(runnable, delayMills);
    }
}
