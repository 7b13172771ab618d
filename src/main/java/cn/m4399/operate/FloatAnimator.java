/*
 * Runs as a self-reposting Runnable on the PlayerView, moving the view toward the nearer screen
 * side over at most STEPS frames; on arrival it sets the idle alpha and calls the listener. start,
 * pause and stop each cancel any pending frame first, so only one chain runs.
 */
package cn.m4399.operate;

/**
 * Slides the floating view to the nearer side edge in small steps, then dims it and reports idle.
 */
class FloatAnimator implements Runnable {
    interface Listener {
        void onIdle();
    }

    private static final int FRAME_MS = 16;
    private static final int STEPS = 8;
    private static final int IDLE_ALPHA = 160;

    private final PlayerView view;
    private final Listener listener;
    private int remaining;

    FloatAnimator(PlayerView view, Listener listener) {
        this.view = view;
        this.listener = listener;
    }

    void start() {
        view.removeCallbacks(this);
        remaining = STEPS;
        view.setBallAlpha(255);
        view.post(this);
    }

    void pause() {
        // pause restores full opacity but leaves remaining as it was; a later start resets the
        // steps.
        view.removeCallbacks(this);
        view.setBallAlpha(255);
    }

    void stop() {
        view.removeCallbacks(this);
        remaining = 0;
    }

    @Override
    public void run() {
        int x = view.getPositionX();
        int size = view.getSize();
        // The ball's centre picks the side. With screen width 1080 and size 100, x 400 (centre
        // 450) targets 0 and x 500 (centre 550) targets 980.
        int target = x + size / 2 < view.getScreenWidth() / 2 ? 0 : view.getScreenWidth() - size;
        if (remaining > 0 && x != target) {
            // Dividing by the frames left spreads the remaining distance evenly: from x 400 with 8
            // steps the first move is -50. A quotient of 0 moves the rest at once, so the last
            // frames cannot stall short of the edge.
            int dx = (target - x) / remaining--;
            view.moveBy(dx == 0 ? target - x : dx, 0);
            view.postDelayed(this, FRAME_MS);
        } else {
            // Reached after the last step, or at once when the view is already at the edge, so a
            // start at the edge still dims and reports idle.
            remaining = 0;
            view.setBallAlpha(IDLE_ALPHA);
            listener.onIdle();
        }
    }
}
