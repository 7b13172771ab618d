/*
 * Connects one activity's floating ball, its close bar and a layout watcher, and routes their
 * callbacks. The first position change of a drag shows the close bar, hover follows the ball, and
 * on touch-up the assistant closes if the ball was released over the bar. From show until close it
 * observes the SDK's ping monitor and passes each value to the ball. Activity stop detaches the
 * ball and start reattaches it, while the ball's location is restored on show and saved each time
 * it settles.
 */
package cn.m4399.operate;

import android.app.Activity;

import java.util.Observable;
import java.util.Observer;

/**
 * The floating assistant of one activity: the ball, the drop-here-to-close bar shown while the
 * ball is dragged, and the ping the ball displays. A tap on the ball opens the user centre.
 */
class FloatingAssistant implements FloatingView.FloatingViewListener, ActivityLayoutWatcher.ActivityListener, Observer {
    private final Activity activity;
    private final FloatingView ball;
    private final FloatBallView closeBar;
    private final ActivityLayoutWatcher watcher;
    private boolean dragging;

    FloatingAssistant(Activity activity) {
        this.activity = activity;
        ConfigResponse.OperateConfig config = SdkContext.getInstance().getConfig();
        PingView.PingViewBuilder builder = PingView.newBuilder(activity);
        // Configured ping thresholds apply only when the maximum is positive; otherwise the
        // builder keeps its own.
        if (config.pingThresholdMax > 0) {
            builder.setThresholds(config.pingThresholdMin, config.pingThresholdMax);
        }
        ball = builder.build();
        closeBar = FloatBallView.builder(activity).build();
        watcher = new ActivityLayoutWatcher(activity);
    }

    void show() {
        watcher.setListener(this);
        ball.setListener(this);
        ball.restoreLocation();
        ball.attach();
        // This registration is undone only by close, which runs on a drop over the close bar or
        // when the activity is destroyed.
        SdkContext.getInstance().getPingMonitor().addObserver(this);
    }

    FloatingView getBall() {
        return ball;
    }

    // Ball events

    @Override
    public void onExpandChanged(boolean expand) {
        // Any expand change, in either direction, opens the user centre.
        OperateCenter.getInstance().openUserCenter(activity);
    }

    @Override
    public void onTouchDown() {
    }

    @Override
    public void onPositionChanged(int x, int y) {
        // The first position change of a gesture marks it as a drag and shows the bar; later
        // changes only update the hover.
        if (!dragging) {
            dragging = true;
            closeBar.show();
        }
        closeBar.updateHover(x, y);
    }

    @Override
    public void onTouchUp() {
        // A touch without movement never showed the bar, so there is nothing to hide or drop.
        if (!dragging) {
            return;
        }
        dragging = false;
        boolean drop = closeBar.isHovered();
        closeBar.hide();
        if (drop) {
            close();
        }
    }

    @Override
    public void onHideChanged(boolean isHide) {
        Logger.debug("Floating ball hidden: %s", isHide);
    }

    @Override
    public void onSettled() {
        ball.saveLocation(false);
    }

    // Activity events

    @Override
    public void onSizeChanged(int w, int h) {
        ball.onSizeChanged(w, h);
        closeBar.onSizeChanged(w, h);
    }

    @Override
    public void onStarted(Activity activity) {
        ball.attach();
    }

    @Override
    public void onStopped(Activity activity) {
        // The close bar is hidden as well, so a drag cut short by the stop leaves no bar on
        // screen.
        ball.detach();
        closeBar.hide();
    }

    @Override
    public void onDestroyed(Activity activity) {
        close();
    }

    /**
     * Detaching the watcher and leaving the ping monitor's observers ends the activity and ping
     * callbacks to this object.
     */
    private void close() {
        ball.detach();
        closeBar.hide();
        watcher.detach();
        SdkContext.getInstance().getPingMonitor().deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object ping) {
        // The ping monitor's argument is taken as an Integer and passed to the ball for display.
        ball.setPingValue((Integer) ping);
    }
}
