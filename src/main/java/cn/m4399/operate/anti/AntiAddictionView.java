/*
 * The callbacks HeartbeatManager and AntiCheckTimer use to reach AntiAddictionManager, which
 * implements them: popup display, countdown control, background checks and the duration sent with
 * heartbeats.
 */
package cn.m4399.operate.anti;

import android.app.Activity;

import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.AgaEntity;
import cn.m4399.operate.BubbleEntity;
import cn.m4399.operate.DualPopupEntity;
import cn.m4399.operate.PopupEntity;
import cn.m4399.operate.PopupInfo;

import java.util.Map;

/**
 * Defines methods for showing a popup, a dialog, or loading view.
 */
interface AntiAddictionView {

    /**
     * Called every five seconds by AntiCheckTimer, with true when the SDK is not active.
     */
    void onBackgroundCheck(boolean background);

    void showBubble(Activity source, BubbleEntity popup, Map<String, Object> params);

    void showDialog(Activity source, AgaEntity popup, Map<String, Object> params);

    void showAntiAuthDialog(Activity source, PopupEntity popup, Map<String, Object> params);

    void showReviewDialog(Activity source, DualPopupEntity popup, Map<String, Object> params);

    void showLoading(Activity source, PopupInfo popup, Map<String, Object> params);

    void dismissLoading();

    void showCountdownDialog(Activity source, AgaEntity dialog, Map<String, Object> params,
                             ActionStatus.Countdown action, int seconds);

    void cancelCountdown();

    void onSessionUpdate(Map<String, Object> params);

    void clearNotice();

    /**
     * Cancels the countdown, sets duration to -1 and clears heartbeat state such as the token and
     * last uid.
     */
    void reset();

    int getDuration();
}
