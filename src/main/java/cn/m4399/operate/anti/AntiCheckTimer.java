package cn.m4399.operate.anti;

import cn.m4399.operate.SdkContext;

/**
 * A timer periodically checks the foreground/background status of the game.
 */
class AntiCheckTimer {

    private final MainThreadScheduler scheduler = new MainThreadScheduler();
    private final AntiAddictionView view;
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Passes the negation of isActive(), which the view reads as its background flag.
            view.onBackgroundCheck(!SdkContext.getInstance().isActive());
        }
    };

    private static final int CHECK_STEP = 5;

    AntiCheckTimer(AntiAddictionView view) {
        this.view = view;
    }

    void start() {
        // Fires every 5000 ms until stop. stop only clears this timer's own scheduler.
        scheduler.scheduleRepeating(checkTask, CHECK_STEP * 1000);
    }

    void stop() {
        scheduler.cancelAll();
    }
}
