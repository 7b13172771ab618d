/*
 * Tracks one activity's content-view size and its start, stop and destroy events, and forwards
 * them to a single listener. Construction attaches at once: it adds a layout listener to the
 * content view and registers for lifecycle callbacks across the whole application. When the
 * watched activity is destroyed, the watcher reports it and then detaches, which clears the
 * listener. A later setListener call re-attaches it. The attached flag makes sure each
 * registration is made only once while attached.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 获取Activity大小, 这里通过contentView的LayoutChange监听， 在Activity中的各个操作完成后
 * 都能监听到布局变化， 使得通过ActivityListener都捕获到实际大小值。
 */
class ActivityLayoutWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    interface LayoutListener {
        void onSizeChanged(int w, int h);
    }

    interface ActivityListener extends LayoutListener {
        void onStarted(Activity activity);

        void onStopped(Activity activity);

        void onDestroyed(Activity activity);
    }

    private final Activity activity;
    private final View contentView;
    private ActivityListener listener;
    private boolean attached;

    ActivityLayoutWatcher(Activity activity) {
        this.activity = activity;
        // The content view is the frame the activity's layout is placed in, so its bounds follow
        // the activity's usable area.
        this.contentView = activity.findViewById(Window.ID_ANDROID_CONTENT);
        this.attached = true;

        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Lifecycle callbacks arrive for every activity in the application, so the identity check
        // lets only the watched activity through.
        if (listener != null && activity == this.activity) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (listener != null && activity == this.activity) {
            listener.onStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The watcher detaches itself after reporting destruction, also with no listener set.
        if (activity == this.activity) {
            if (listener != null) {
                listener.onDestroyed(activity);
            }
            detach();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes on a finishing activity are dropped, so no size is reported while it is
        // going away.
        if (listener == null || activity.isFinishing()) {
            return;
        }

        // In mode 0 the size is taken from the bounds. For example, left 0, top 50, right 720 and
        // bottom 1280 gives 720x1230. In any other mode the right and bottom edges are passed as
        // they are, giving 720x1280.
        if (ActivityUtil.getLayoutMode() == 0) {
            listener.onSizeChanged(right - left, bottom - top);
        } else {
            listener.onSizeChanged(right, bottom);
        }
    }

    void setListener(ActivityListener listener) {
        this.listener = listener;
        // When already attached, only the listener is swapped; registering again would deliver
        // every event twice.
        if (attached) {
            return;
        }

        this.attached = true;
        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    void detach() {
        this.attached = false;
        this.listener = null;
        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
}
