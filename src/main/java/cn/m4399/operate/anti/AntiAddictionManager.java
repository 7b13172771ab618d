/*
 * Drives the anti-addiction flow: a repeating check counts foreground time, asks for a heartbeat
 * when the count crosses the server interval, and shows the popups that heartbeats return. It owns
 * a HeartbeatManager for the network side, an AntiCheckTimer that calls onBackgroundCheck every
 * five seconds, and an AntiPopupManager for dialogs and bubbles. The heartbeat calls back into
 * this object through AntiAddictionView. initWatchers must run first, then restart starts the
 * cycle and stopAll ends it. Counting pauses while the heartbeat's dialog flags are set, and
 * duration is sent with each heartbeat.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.AgaEntity;
import cn.m4399.operate.BubbleEntity;
import cn.m4399.operate.DualPopupEntity;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PopupEntity;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.account.notice.NoticeSwitch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Anti-addiction controller: heart beat, countdown and watch.
 */
public class AntiAddictionManager implements AntiAddictionView {

    /**
     * Seconds the countdown removes per run; with WATCH_INTERVAL_MS the countdown runs every 5 ×
     * 1000 = 5000 ms, and findStep treats each step as a window this wide.
     */
    private static final int WATCH_STEP_SECONDS = 5;
    private static final int WATCH_INTERVAL_MS = 1000;

    /**
     * Shared by the heartbeat trigger and the countdown chain, so cancelAll here stops both;
     * AntiCheckTimer uses its own scheduler and is not affected.
     */
    private final MainThreadScheduler scheduler = new MainThreadScheduler();

    private AntiPopupManager popups;
    private HeartbeatManager heartbeat;
    /**
     * Sends a plain heartbeat for the SDK's current activity and account: no token, no immediate
     * retry dialog, no callback.
     */
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            heartbeat.start();
        }
    };
    /**
     * Seconds counted since the watch started; it starts at 1, is set to -1 by stopAll and reset,
     * and goes out as the duration parameter of each heartbeat.
     */
    private int duration = 1;
    /**
     * Last value from AntiCheckTimer; while true, CountdownTask runs do nothing, so the countdown
     * pauses in the background.
     */
    private boolean background;
    /**
     * Seconds added per check; setStep changes it, but the check itself still fires every five
     * seconds.
     */
    private int step = WATCH_STEP_SECONDS;
    private CountdownTask countdown;
    private AntiCheckTimer timer;

    /**
     * Must run before any other method, because the others dereference popups, heartbeat and timer.
     * The first call on a day with no count for the day key clears AntiPrefs and marks the day, so
     * later calls that day skip the clearing.
     */
    public void initWatchers() {
        // The formatted date is the AntiPrefs key for today's marker; a count of 0 means no marker
        // has been written yet.
        String today = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        if (AntiPrefs.getCount(today) == 0) {
            AntiPrefs.clearAll();
            AntiPrefs.setCount(today, 1);
        }

        // Each helper gets this object as its view, so heartbeat results and background checks
        // come back here.
        popups = new AntiPopupManager(this);
        heartbeat = new HeartbeatManager(this);
        timer = new AntiCheckTimer(this);
    }

    public void setStep(int step) {
        this.step = step;
    }

    private void startWatch(boolean now) {
        // Because restart calls stopAll first, which sets lastUid to -1, this returns false only
        // when the account uid is empty; the watch then stays stopped.
        if (!heartbeat.checkUidChanged()) {
            return;
        }

        Logger.debug("start watch");
        timer.start();

        // This also stops a running countdown chain, which shares this scheduler. Duration restarts
        // from 1.
        scheduler.cancelAll();

        duration = 1;
        // With now false, the first heartbeat waits until onBackgroundCheck sees duration cross
        // the interval.
        if (now) {
            scheduler.post(checkTask);
        }
    }

    public void stopWatch() {
        // Clearing dialogShowing afterwards lets onBackgroundCheck count again.
        popups.dismissAll();
        setDialogShowing(false);
    }

    public void requestHeartbeat(
            Activity activity, AccountData data, boolean dialog, ResultCallback<ActionStatus> cb) {
        heartbeat.requestHeartbeat(activity, data, dialog, cb);
    }

    public void forceHeartbeat(Activity activity, AccountData data, boolean dialog,
                               ResultCallback<ActionStatus> callback) {
        heartbeat.forceHeartbeat(activity, data, dialog, callback);
    }

    /**
     * stopAll clears lastUid, so startWatch treats the current account as new and its token is
     * dropped.
     */
    public void restart(boolean immediately) {
        stopAll();
        startWatch(immediately);
    }

    public void setDialogShowing(boolean showing) {
        // This is the flag onBackgroundCheck reads, so true here pauses counting.
        heartbeat.dialogShowing = showing;
    }

    /**
     * Unlike reset, this also stops the background timer and dismisses popups; duration stays -1
     * until startWatch sets it to 1.
     */
    public void stopAll() {
        Logger.debug("anti destroy");
        timer.stop();
        stopWatch();
        cancelCountdown();

        duration = -1;
        heartbeat.reset();
    }

    @Override
    public void onBackgroundCheck(boolean background) {
        // Stored before the early return so CountdownTask sees the latest state even when counting
        // is skipped.
        this.background = background;
        if (background || heartbeat.dialogShowing || heartbeat.retryDialogVisible) {
            return;
        }

        // The interval must be non-zero or the modulo throws. With duration starting at 1, step 5
        // and interval 60, duration goes 56 then 61. 61 % 60 = 1 is below 5, so one heartbeat is
        // requested per 60 counted.
        duration += this.step;
        // This per-uid count is zeroed after each heartbeat response and is sent by reportDuration
        // when a token first arrives.
        AntiPrefs.addCount(heartbeat.getLastUid(), this.step);
        // Request a heartbeat each time the accumulated duration passes the interval
        if (duration % heartbeat.interval < this.step) {
            scheduler.post(checkTask);
        }
    }

    @Override
    public void onSessionUpdate(Map<String, Object> params) {
        // Clears the dialog flag, shows any bubble held back while a dialog was up, then refreshes
        // the notice.
        heartbeat.flushPending(params);
    }

    @Override
    public void clearNotice() {
        NoticeSwitch.getInstance().showIfNeeded();
    }

    @Override
    public void showBubble(Activity source, BubbleEntity popup, Map<String, Object> params) {
        Logger.debugFormat("onBubbleShow->=%s", popup);
        // A bubble with empty content is dropped rather than shown.
        if (TextUtils.isEmpty(popup.content)) {
            return;
        }
        popups.showBubbleInUI(source, popup, params);
    }

    @Override
    public void showDialog(Activity source, AgaEntity dialog, Map<String, Object> params) {
        boolean canShow = true;
        // firstInstall dialogs show once per uid: the first call reads false and stores true, so
        // every later call for that uid finds true and skips.
        if (dialog.firstInstall) {
            SdkContext sdk = SdkContext.getInstance();
            String key = sdk.getAccount().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            canShow = !Preferences.getBoolean(key, false);
            Preferences.putBoolean(key, true);
        }
        Logger.debugFormat("onDialogShow->show=%s,dialog=%s", canShow, dialog);
        if (canShow) {
            popups.showDialogInUI(source, dialog, params);
        }
    }

    @Override
    public void showAntiAuthDialog(Activity source, PopupEntity popup, Map<String, Object> params) {
        boolean canShow = true;
        // Same once-per-uid rule as showDialog, under its own key.
        if (popup.firstInstall) {
            SdkContext sdk = SdkContext.getInstance();
            String key = sdk.getAccount().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            canShow = !Preferences.getBoolean(key, false);
            Preferences.putBoolean(key, true);
        }

        Logger.debugFormat("onAntiAuthDialogShow->show=%s,dialog=%s", canShow, popup);
        if (canShow) {
            popups.showPopupInUI(source, popup, params, null);
        }
    }

    @Override
    public void showReviewDialog(Activity source, DualPopupEntity popup,
                                 Map<String, Object> params) {
        boolean canShow = true;
        // Same once-per-uid rule as showDialog, under its own key.
        if (popup.firstInstall) {
            SdkContext sdk = SdkContext.getInstance();
            String key = sdk.getAccount().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            canShow = !Preferences.getBoolean(key, false);
            Preferences.putBoolean(key, true);
        }

        Logger.debugFormat("onManualCheckDialogShow->show=%s,dialog=%s", canShow, popup);
        if (canShow) {
            popups.showDualPopupInUI(source, popup, params, null);
        }
    }

    @Override
    public void showLoading(Activity source, PopupInfo popup, Map<String, Object> params) {
        popups.showLoadingDialog(source, popup, params);
    }

    @Override
    public void dismissLoading() {
        popups.dismissLoading();
    }

    @Override
    public void showCountdownDialog(Activity source, AgaEntity dialog,
                                    Map<String, Object> params,
                                    ActionStatus.Countdown action,
                                    int seconds) {
        // Only one countdown acts at a time: the old task is marked finished, so its remaining
        // runs return at once.
        if (countdown != null) {
            countdown.finish();
        }
        countdown = new CountdownTask(source, dialog, params, action, seconds);
        // The first run comes after 5000 ms, and each run removes 5 seconds from remain.
        scheduler.scheduleRepeating(countdown, WATCH_INTERVAL_MS * WATCH_STEP_SECONDS);
    }

    @Override
    public void cancelCountdown() {
        if (countdown != null) {
            countdown.finish();
        }
    }

    @Override
    public void reset() {
        cancelCountdown();
        // Unlike stopAll, the check timer keeps running and popups stay up.
        duration = -1;

        heartbeat.reset();
    }

    @Override
    public int getDuration() {
        return duration;
    }

    /**
     * Counts a server-given number of seconds down in 5-second runs, showing bubbles at the
     * action's steps and the final dialog at zero.
     */
    private class CountdownTask implements Runnable {

        private final Map<String, Object> params;
        private final AgaEntity dialog;
        private final ActionStatus.Countdown action;
        private final Activity activity;

        private int remain;
        private boolean finished;

        private CountdownTask(Activity activity, AgaEntity dialog,
                              Map<String, Object> params,
                              ActionStatus.Countdown action,
                              int seconds) {
            this.action = action;
            this.dialog = dialog;
            this.remain = seconds;
            this.params = params;
            this.activity = activity;
        }

        /**
         * Also sets remain to 0; once finished is set, run returns early.
         */
        private void finish() {
            finished = true;
            remain = 0;
            scheduler.cancel(this);
        }

        /**
         * @return 0 when the time is up, the matching step when the time falls into one, else -1
         */
        private int findStep(int time, List<Integer> steps) {
            // Any time at or below zero returns 0, so a countdown that steps past zero still
            // reaches the dialog.
            if (time <= 0) {
                return 0;
            }
            for (Integer s : steps) {
                // Each step s matches times in (s-5, s]; as remain falls 5 per run it lands in
                // each window once. Example: steps 60 and 30 with seconds 62 give 57 → 60, then 52
                // to 32 → -1, then 27 → 30.
                if (time > s - WATCH_STEP_SECONDS && time <= s) {
                    return s;
                }
            }
            return -1;
        }

        @Override
        public void run() {
            // background is the outer field, so time spent in the background does not count down.
            if (finished || background) {
                return;
            }

            remain -= WATCH_STEP_SECONDS;
            Logger.debugFormat("count down remain =%s", remain);
            // Example: seconds 10 gives remain 5 (no step, -1), then 0, where findStep returns 0
            // and the dialog shows.
            int step = findStep(remain, action.steps);
            if (step > 0) {
                // A step with no bubble entry shows nothing.
                BubbleEntity popup = action.bubbles.get(step);
                if (popup != null) {
                    popups.showBubbleInUI(activity, popup, params);
                }
            } else if (step == 0) {
                // Sets the heartbeat's dialog flag so counting pauses while the final dialog is
                // up; finished then keeps later runs from acting.
                AntiAddictionManager.this.setDialogShowing(true);
                popups.showDialogInUI(activity, dialog, params);
                finished = true;
            }
        }
    }
}
