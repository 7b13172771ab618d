/*
 * Shows a progress dialog with the popup's text and dim level and, when the popup's last value is
 * non-zero, reports OperationResult.TIMEOUT to its callback once a CountdownTimer task reaches its
 * threshold. The countdown starts in the constructor, not when the dialog is shown, and is stopped
 * either by the timeout itself or by dismiss, which waits 800 ms first. A touch listener, if set,
 * hears each press.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.CountdownTimer;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.ProgressTint;

/**
 * Progress dialog that reports a timeout to its callback once the configured time has passed.
 */
class LoadingDialog extends ProgressDialog {

    private final PopupInfo info;
    private ImageView iconView;
    private CountdownTimer countdown;
    private CountdownTimer.CountdownTask countdownListener;
    private TouchListener listener;

    LoadingDialog(Activity source, PopupInfo popup, final ResultCallback<Void> callback) {
        super(source, popup.content);
        this.info = popup;
        startCountdown(callback);
    }

    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = amount;
        window.setAttributes(params);
    }

    private void startCountdown(final ResultCallback<Void> callback) {
        // A last of 0 means no timeout; the countdown check keeps a second call from starting
        // another timer.
        if (countdown != null || info.last == 0) {
            return;
        }

        countdown = new CountdownTimer(1);
        countdownListener = new CountdownTimer.CountdownTask(info.last) {
            @Override
            public void onTick(boolean forward, long index, long total, long tick) {
                // threshold belongs to the task built with info.last; the callback fires once
                // because stopCountdown removes the task first.
                if (total >= threshold) {
                    stopCountdown();
                    callback.onResult(OperationResult.TIMEOUT);
                }
            }
        };
        countdown.addTask(countdownListener);

        countdown.start();
    }

    private void stopCountdown() {
        // Nulls both fields, so later calls do nothing.
        if (countdown != null && countdownListener != null) {
            countdown.stop();
            countdown.removeTask(countdownListener);
            countdown = null;
            countdownListener = null;
        }
    }

    @Override
    protected void initView() {
        iconView = findViewById(ResUtils.getIdId("m4399_id_iv_cpb"));

        // The dim level comes from the popup's transparency.
        setDimAmount(info.transparency);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ProgressTint.apply(iconView,
                ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")), 0);
    }

    @Override
    public void dismiss() {
        // Dismissal waits 800 ms, and the countdown keeps running until then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopCountdown();
                LoadingDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Only presses are forwarded, and the event still goes to the default handling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onTouch(ev);
        }
        return super.onTouchEvent(ev);
    }


    public LoadingDialog setTouchListener(TouchListener listener) {
        this.listener = listener;
        return this;
    }
}
