/*
 * Lets the user drag a floating PlayerView with a finger and hides it a minute after it is
 * released. onTouchEvent gets every event and passes it to a GestureDetector before its own drag
 * handling. A tap or long press sets moved or toggles expanded, and the rest of that gesture is
 * then consumed without moving the view. On release, pendingRelease waits for the FloatAnimator to
 * call onIdle, and only then is notifySettled called. updateEdgeState turns a position into
 * edgeMode, rotation and edgeFraction.
 */
package cn.m4399.operate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Drag the floating view around and hide it sometime.
 */
class DragTouchListener implements FloatAnimator.Listener {

    /**
     * One minute, which is the wait before hideRunnable runs after scheduleHide.
     */
    private static final int HIDE_DELAY_MS = 60 * 1000;
    /**
     * Static, so each new listener overwrites it with its own view's slop, and all instances share
     * that value.
     */
    private static int touchSlop;

    private final PlayerView view;
    private final FloatAnimator animator;
    private final GestureDetector gestureDetector;

    /**
     * 1: left; 2: right; 3: top; 4: bottom
     */
    int edgeMode = PingView.MODE_LEFT;
    /**
     * How far past an edge the view sits, as a share of half its size, with 0 meaning not past it;
     * set by updateEdgeState.
     */
    float edgeFraction;

    /**
     * Toggled by a long press and set by hideRunnable; while it is true, ACTION_DOWN is not
     * recorded and every event is consumed without a drag.
     */
    private boolean expanded;
    /**
     * Reset on ACTION_DOWN and set by a tap, so the rest of a tapped gesture skips the drag and
     * release code.
     */
    private boolean moved;
    /**
     * Raw position at ACTION_DOWN; the slop check measures from here, not from the last event.
     */
    int downX, downY;
    int rotation;
    /**
     * Previous raw position, so each ACTION_MOVE moves the view by the change since the event
     * before it.
     */
    private int lastX, lastY;
    /**
     * Set on ACTION_UP and cleared in onIdle, so notifySettled is called once per release, after
     * the animator goes idle.
     */
    private boolean pendingRelease;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Sets expanded, so later touches skip the drag path until a long press flips it back.
            expanded = true;
            view.setHidden(true);
            view.moveBy(0, 0);
        }
    };

    DragTouchListener(final PlayerView view) {
        this.view = view;
        animator = new FloatAnimator(view, this);
        final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();

        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on the collapsed view restarts the hide timer.
                if (!expanded) {
                    scheduleHide();
                }

                // Collapsed and near an edge, the tap is dropped; in every other case it is passed
                // to the view.
                if (expanded || !isNearEdge()) {
                    view.handleTap(expanded);
                }
                // Makes onTouchEvent return early for the rest of this gesture, so its ACTION_UP
                // neither sets pendingRelease nor schedules a hide.
                moved = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // scheduleHide then posts the hide only if this toggle left the view collapsed.
                expanded = !expanded;
                view.handleLongPress(expanded);

                scheduleHide();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * True when the position lies more than half of getSize() beyond the
     * getScreenWidth() by getScreenHeight() area.
     */
    private boolean isOutOfScreen() {
        int x = view.getPositionX();
        int y = view.getPositionY();
        // For example, getSize() 100 gives offset 50, so x from -50 to width + 50 is still on
        // screen.
        int offset = view.getSize() / 2;
        int left = -offset;
        int top = -offset;
        int right = offset + view.getScreenWidth();
        int bottom = offset + view.getScreenHeight();
        return x < left || x > right || y < top || y > bottom;
    }

    private boolean isNearEdge() {
        int x = view.getPositionX();
        int y = view.getPositionY();
        // For example, getSize() 200 gives offset 50, so x < -50 or x > width - 150
        // counts as near.
        int offset = view.getSize() / 4;
        int left = -offset;
        int top = -offset;
        int right = view.getScreenWidth() - 3 * offset;
        int bottom = view.getScreenHeight() - 3 * offset;
        return x < left || x > right || y < top || y > bottom;
    }

    @Override
    public void onIdle() {
        if (pendingRelease) {
            view.notifySettled();
            pendingRelease = false;
        }
    }

    /**
     * Cancel the scheduled hiding task.
     */
    void cancelHide() {
        animator.stop();
        view.removeCallbacks(hideRunnable);
    }

    /**
     * Schedule a task to hide it after a few period.
     */
    void scheduleHide() {
        // The animator starts on every call, even when no hide is posted.
        animator.start();
        if (!expanded) {
            view.postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }

    /**
     * Checks top, bottom, left, then right, and the first match wins, so a corner with y <= 0
     * counts as top; if none match, edgeMode keeps its last value while rotation and edgeFraction
     * drop to 0.
     */
    void updateEdgeState(int x, int y) {
        int offset = view.getSize();
        float half = offset >> 1;
        rotation = 0;
        edgeFraction = 0;

        if (y <= 0) {
            edgeMode = PingView.MODE_UP;
            // Top edge: size 100 gives half 50, so y = -25 gives rotation -90 and edgeFraction 0.5.
            // The left edge only counts above 5/6 of getScreenHeight().
            rotation = (int) (y * 180f / half);
            edgeFraction = Math.abs(rotation / 180f);
        } else if (y >= view.getScreenHeight() - offset) {
            edgeMode = PingView.MODE_DOWN;
            // Screen height 1000 and size 100 give half 50, so y = 950 yields (950 - 1000 + 100) /
            // 50 = 1.0 and y = 900 yields 0.
            edgeFraction = (y - view.getScreenHeight() + offset) / half;
        } else if (x <= 0 && y < view.getScreenHeight() * 5 / 6) {
            edgeMode = PingView.MODE_LEFT;
            // Size 100 and x = -25 give rotation 25 * 90 / 50 = 45 and edgeFraction 0.5.
            rotation = (int) (-x * 90f / half);
            edgeFraction = Math.abs(rotation / 90f);
        } else if (x >= view.getScreenWidth() - offset) {
            edgeMode = PingView.MODE_RIGHT;
            // Width 500, size 100 and x = 425 give rotation 25 * -90 / 50 = -45 and edgeFraction
            // 0.5.
            rotation = (int) ((x - view.getScreenWidth() + offset) * -90f / half);
            edgeFraction = (x - view.getScreenWidth() + offset) / half;
        }
    }

    /**
     * Drag the view to a new bounds.
     *
     * @param event Event of finger touching.
     */
    boolean onTouchEvent(MotionEvent event) {
        // Only a collapsed view starts a new drag: the pending hide is removed, the animator is
        // paused and the start point is recorded.
        if (!expanded) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.removeCallbacks(hideRunnable);
                animator.pause();
                view.setLogoInverted(false);

                lastX = (int) event.getRawX();
                downX = lastX;
                lastY = (int) event.getRawY();
                downY = lastY;

                moved = false;
            }
        }

        // The detector sees the event first, so a tap or long press it recognises stops the drag
        // code below in the same call.
        gestureDetector.onTouchEvent(event);
        if (moved || expanded) {
            moved = true;
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();

            int dx = rawX - lastX;
            int dy = rawY - lastY;

            lastX = rawX;
            lastY = rawY;

            // lastX and lastY move on every event, so motion made inside the slop is never
            // applied; only deltas after the slop is exceeded move the view.
            boolean canUpdate = Math.max(Math.abs(rawX - downX), Math.abs(rawY - downY)) > touchSlop;
            // The bound is tested on the position before moveBy applies this delta.
            if (canUpdate && !isOutOfScreen()) {
                view.moveBy(dx, dy);
                int x = view.getPositionX();
                int y = view.getPositionY();
                view.notifyDragged(x, y);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            pendingRelease = true;
            view.notifyTouchUp();
            scheduleHide();
        }
        return true;
    }
}
