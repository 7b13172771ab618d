/*
 * Sends heartbeat requests carrying the foreground duration, checks each response's sign, and acts
 * on the returned ActionStatus by its code: dialogs, bubbles, loading and countdowns go through
 * the view, and the token, interval and stored count are updated. Failures and bad signs go to
 * handleErrorCode, which counts them and may show a retry dialog whose buttons resend, close it or
 * end the process. AntiAddictionManager reads interval, dialogShowing and retryDialogVisible to
 * pace and pause its counting. The activity, account, forced flag and callback from the last send
 * are reused by retries and dialogs.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.BubbleEntity;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.HashUtil;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receive AGA poll message and handle its instructions (dialog, bubble, etc)
 */
public class HeartbeatManager {

    private final AntiAddictionView view;

    /**
     * Seconds between heartbeats; starts from the config, is replaced by any positive server
     * value, and goes back to the config value on a sign failure. The manager's modulo needs it
     * non-zero.
     */
    int interval = SdkContext.getInstance().getSdkConfig().adInterval;
    /**
     * True while a server dialog is up; a bubble arriving meanwhile is held in pendingBubble until
     * flushPending.
     */
    boolean dialogShowing;
    boolean retryDialogVisible;

    private static final String HEARTBEAT_URL = "https://apps.sdk-vendor.example/online/heartbeat";

    /**
     * Empty until a response carries one; sent only on forced requests, and cleared by code 402, a
     * uid change or reset.
     */
    private String token = "";
    /**
     * -1 means no account is watched; getLastUid turns it into the AntiPrefs key.
     */
    private long lastUid = -1;
    /**
     * Consecutive failures, capped at the configured failTimes and cleared by any known success
     * code.
     */
    private int retryCount;
    private Activity activity;
    private AccountData account;
    private boolean forced;
    private BubbleEntity pendingBubble;
    private ResultCallback<ActionStatus> callback;

    /**
     * Set by the first 202 handling, so later 202 responses neither restart the countdown nor show
     * its dialogs again.
     */
    private boolean countdownSetUp;
    private ConfirmDialog confirmDialog;

    HeartbeatManager(AntiAddictionView view) {
        this.view = view;
    }

    /**
     * Send heartbeat to AGA server
     *
     * @param activity Source for dialog creation
     * @param data     Account data
     * @param force    Whether to send the current token
     * @param retry    Whether a failure shows the retry dialog at once
     * @param callback After heartbeat request finished, call this callback.
     */
    private void sendHeartbeat(final Activity activity, AccountData data,
                               final boolean force, final boolean retry,
                               final ResultCallback<ActionStatus> callback) {
        // With no config the method returns before storing anything, and the callback is never
        // called.
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            return;
        }
        // Kept so the retry button can resend the same request and so dialogs have an activity to
        // use.
        this.activity = activity;
        this.account = data;
        this.forced = force;
        this.callback = callback;

        HttpRequest.create().url(HEARTBEAT_URL)
                .param("token", force ? token : "")
                .param("gid", config.getGameKey())
                .param("uid", data.uid)
                .param("duration", view.getDuration() + "")
                .param("version", "2")
                .param("sdk_version", SdkContext.getSdkVersion())
                .param("ptid", "2")
                .param("rich_text_tip", "1")
                .param("access_token", data.accessToken)
                .execute(new ResultCallback<HttpResponse>() {
                    @Override
                    public void onResult(OperationResult<HttpResponse> r) {
                        // No response data, as on a network failure, is handled like a bad sign:
                        // code 3 and a counted failure.
                        HttpResponse response = r.getData();
                        if (response == null) {
                            onSignInvalid(retry);
                            return;
                        }
                        JSONObject jo = response.getJson();
                        String sign = jo.optString("sign");
                        if (TextUtils.isEmpty(sign)) {
                            // An unsigned response is rejected when the config demands it
                            if (sdk().getSdkConfig().hasSecret) {
                                onSignInvalid(retry);
                            } else {
                                onHeartbeatSuccess(r.isSuccess(), jo);
                            }
                        } else {
                            // Removed before hashing because the hash covers the JSON text without
                            // the sign field, followed by the config secret; a mismatch counts as
                            // a failure.
                            jo.remove("sign");
                            if (sign.equals(HashUtil.hash(jo.toString() + sdk().getSdkConfig().secret))) {
                                onHeartbeatSuccess(r.isSuccess(), jo);
                            } else {
                                onSignInvalid(retry);
                            }
                        }
                    }
                });
    }

    /**
     * When heartbeat is ok, notify callback
     *
     * @param ok     the result of heartbeat listeners
     * @param object Details
     */
    private void onHeartbeatSuccess(boolean ok, JSONObject object) {
        ActionStatus status = new ActionStatus();
        JSONObject result = object.optJSONObject("result");
        // A response without a result object ends here: no callback, no dialogs and no change to
        // retryCount.
        if (result == null) {
            return;
        }

        String message = object.optString("message", "success");
        int code = object.optInt("code");

        status.parse(result);
        OperationResult<ActionStatus> opRes = new OperationResult<>(
                new OperationResult(code, ok, message), status);
        // The caller's callback runs before the response is acted on, so it gets the status before
        // any dialog shows.
        if (callback != null) {
            callback.onResult(opRes);
        }
        onHeartbeatResponse(opRes);
        // retry is false here, so a failure code shows the retry dialog only once failures reach
        // failTimes.
        handleErrorCode(false, code);
    }

    /**
     * Notify if sign invalid.
     *
     * @param retry Is retry request
     */
    private void onSignInvalid(boolean retry) {
        // Code 3 is not a success code, so handleErrorCode always counts it and may show the retry
        // dialog.
        OperationResult<ActionStatus> opRes = new OperationResult<>(3, false,
                ResUtils.getStringByName("m4399_ope_anti_sign_validate_failure"));
        if (callback != null) {
            callback.onResult(opRes);
        }
        // To reset
        interval = sdk().getSdkConfig().adInterval;
        handleErrorCode(retry, opRes.getCode());
    }

    private void dispatchDialogs(ActionStatus status) {
        // The single-popup path applies only while no token is held; with a token the lower path
        // shows every popup present.
        boolean bubbleWithPopup = (status.dialog != null || status.popup != null
                || status.dualPopup != null || status.loading != null)
                && status.bubble != null
                && token.isEmpty();
        // Only one of the popups is shown, the bubble waits until it is closed
        if (bubbleWithPopup) {
            pendingBubble = status.bubble;
            if (status.dialog != null) {
                dialogShowing = true;
                view.showDialog(activity, status.dialog, status.params);
            } else if (status.popup != null) {
                dialogShowing = true;
                view.showAntiAuthDialog(activity, status.popup, status.params);
            } else if (status.dualPopup != null) {
                dialogShowing = true;
                view.showReviewDialog(activity, status.dualPopup, status.params);
            } else {
                view.showLoading(activity, status.loading, status.params);
            }

            // When a dialog took the slot and loading is also set, loading is neither shown nor
            // dismissed.
            if (status.loading == null) {
                dismissLoading();
            }
            return;
        }

        // dialogShowing is never cleared here, so a dialog still up from an earlier response also
        // holds the bubble back below.
        if (status.dialog != null) {
            dialogShowing = true;
            view.showDialog(activity, status.dialog, status.params);
        }
        if (status.popup != null) {
            dialogShowing = true;
            view.showAntiAuthDialog(activity, status.popup, status.params);
        }
        if (status.dualPopup != null) {
            dialogShowing = true;
            view.showReviewDialog(activity, status.dualPopup, status.params);
        }

        if (status.loading == null) {
            dismissLoading();
        } else {
            view.showLoading(activity, status.loading, status.params);
        }

        // While a dialog is showing, the bubble is kept until it is closed
        if (dialogShowing) {
            // This replaces any earlier pending bubble, with null when the status has none.
            pendingBubble = status.bubble;
        } else {
            if (status.bubble != null) {
                view.showBubble(activity, status.bubble, status.params);
            }
            view.clearNotice();
        }
    }

    /**
     * Sends the uid's stored count as the duration and clears that count when any result comes
     * back.
     */
    private void reportDuration(int duration) {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            return;
        }
        // The token is read now, before onHeartbeatResponse stores the new one, so it is the empty
        // token the caller tested.
        HttpRequest.create().url(HEARTBEAT_URL)
                .param("token", token)
                .param("gid", config.getGameKey())
                .param("uid", account.uid)
                .param("duration", duration + "")
                .param("version", "2")
                .param("sdk_version", SdkContext.getSdkVersion())
                .param("ptid", "2")
                .param("access_token", account.accessToken)
                .executeAs(ActionStatus.class, new ResultCallback<ActionStatus>() {
                    @Override
                    public void onResult(OperationResult<ActionStatus> r) {
                        // Runs on success or failure alike.
                        AntiPrefs.setCount(getLastUid(), 0);
                    }
                });
    }

    private void onHeartbeatResponse(OperationResult<ActionStatus> r) {
        ActionStatus status = r.getData();
        // Has new token
        if (status != null && !TextUtils.isEmpty(status.token)) {
            // A stored count while no token is held yet is reported once, before the new token
            // replaces the empty one.
            int count = AntiPrefs.getCount(getLastUid());
            if (TextUtils.isEmpty(token) && count > 0) {
                reportDuration(count);
            }
            token = status.token;
        }
        // Need to update interval
        if (status != null && status.interval > 0 && status.interval != interval) {
            Logger.debugFormat("interval update =%s", interval);
            interval = status.interval;
        }

        switch (r.getCode()) {
            case 200:
                view.clearNotice();
                dismissLoading();
                break;
            case 201:
                if (status == null) {
                    view.clearNotice();
                    dismissLoading();
                    return;
                }

                dispatchDialogs(status);
                break;
            case 203:
                if (status == null) {
                    dismissLoading();
                    return;
                }
                dispatchDialogs(status);
                // Code 203 shows the dialogs and then stops any running countdown.
                view.cancelCountdown();
                break;
            case 402:
                // The token is no longer valid, the next request goes without it
                token = "";
                break;
            case 202:
                if (status == null) {
                    view.clearNotice();
                    dismissLoading();
                    break;
                }
                if (status.dialog != null && status.dialog.forceShow) {
                    // view.reset ends in this object's reset, which clears the token, lastUid and
                    // countdownSetUp and sets dialogShowing false. That is why dialogShowing is set
                    // afterwards.
                    view.reset();
                    view.showDialog(activity, status.dialog, status.params);
                    dialogShowing = true;
                    dismissLoading();
                    break;
                }

                // The countdown is set up only once
                if (!countdownSetUp) {
                    // A countdown needs both the final dialog and the step action; without them
                    // only the dialogs show, and countdownSetUp is still set.
                    if (status.nextDialog != null && status.action != null) {
                        view.showCountdownDialog(activity, status.nextDialog,
                                status.params, status.action, status.countdown);
                    }
                    dispatchDialogs(status);

                    countdownSetUp = true;
                }
                break;
            case 100:
                // Code 100 clears all heartbeat state through the manager, including the token and
                // lastUid.
                view.reset();
                view.clearNotice();
                dismissLoading();
                break;
            default:
                break;
        }

        // Reached on every path except the early returns for 201 and 203; after a reset by code
        // 100 or a forced 202, lastUid is -1 and the key cleared is "-1".
        AntiPrefs.setCount(getLastUid(), 0);
    }

    private void handleErrorCode(boolean retry, int code) {
        // Any earlier retry dialog is dismissed first, so the result of a request sent by its
        // retry button closes it.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }

        switch (code) {
            case 200:
            case 201:
            case 203:
            case 202:
            case 100:
                retryCount = 0;
                break;
            default:
                // Network failed, sign error or an unknown code
                if (retryCount < sdk().getSdkConfig().failTimes) {
                    retryCount++;
                }
                showRetryDialog(retry);
        }
    }

    /**
     * Show the confirm dialog on a retry, or once the failures reach the configured count.
     *
     * @param retry Is retry or first time
     */
    private void showRetryDialog(boolean retry) {
        // With failTimes 0 the count stays 0 and equals it, so the first failure shows the dialog.
        if (retry || retryCount == sdk().getSdkConfig().failTimes) {
            // A null button list passes null texts and actions; an empty list matches neither
            // branch and no dialog is shown.
            if (sdk().getSdkConfig().buttons != null) {
                // Only the first two buttons are used; a null entry leaves its text and action
                // null.
                if (sdk().getSdkConfig().buttons.length > 1) {
                    String textOne = null, textTwo = null;
                    String funcOne = null, funcTwo = null;
                    ConfigResponse.SdkConfig.ButtonConfig buttonOne = sdk().getSdkConfig().buttons[0];
                    ConfigResponse.SdkConfig.ButtonConfig buttonTwo = sdk().getSdkConfig().buttons[1];
                    if (buttonOne != null) {
                        textOne = buttonOne.name;
                        funcOne = buttonOne.func;
                    }
                    if (buttonTwo != null) {
                        textTwo = buttonTwo.name;
                        funcTwo = buttonTwo.func;
                    }
                    showConfirmDialog(retry, textOne, textTwo, funcOne, funcTwo);
                } else if (sdk().getSdkConfig().buttons.length > 0) {
                    String text = null;
                    String func = null;
                    ConfigResponse.SdkConfig.ButtonConfig button = sdk().getSdkConfig().buttons[0];
                    if (button != null) {
                        text = button.name;
                        func = button.func;
                    }
                    showConfirmDialog(retry, text, null, func, null);
                }
            } else {
                showConfirmDialog(retry, null, null, null, null);
            }
        }
    }

    private void showConfirmDialog(final boolean retry, String textOne, String textTwo,
                                   final String funcOne, final String funcTwo) {
        // When the health dialog is disabled, a failure that reaches this point logs the account
        // out instead.
        if (!sdk().getSdkConfig().healthEnabled) {
            AccountActions.logout();
            return;
        }

        // Each dialog keeps the retry flag it was built with and the action strings of its two
        // buttons.
        confirmDialog = new ConfirmDialog(sdk().getActivity(), new AbsDialog.Builder()
                .title(sdk().getSdkConfig().healthTitle)
                .positive(textOne, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleButtonAction(retry, funcOne, dialog);
                    }
                })
                .negative(textTwo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleButtonAction(retry, funcTwo, dialog);
                    }
                }), sdk().getSdkConfig().healthContent);
        // While retryDialogVisible is true, the manager skips background counting.
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                retryDialogVisible = false;
            }
        });
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                retryDialogVisible = true;
            }
        });
        confirmDialog.show();
    }

    private void handleButtonAction(boolean retry, String action, DialogInterface dialog) {
        // "retry" does not close this dialog; handleErrorCode dismisses it when the resent
        // request's result arrives.
        switch (action) {
            case "retry":
                // Resends with the last stored activity, account, forced flag and callback.
                sendHeartbeat(activity, account, forced, retry, callback);
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                // Stops the SDK countdown timer and finishes the SDK activity before ending this
                // process.
                sdk().getCountdownTimer().shutdown();
                sdk().getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            default:
                break;
        }
    }

    private SdkContext sdk() {
        return SdkContext.getInstance();
    }

    private void dismissLoading() {
        view.dismissLoading();
    }

    /**
     * Used by the manager's check task: token not sent, no immediate retry dialog, no callback.
     */
    void start() {
        sendHeartbeat(sdk().getActivity(), sdk().getAccount(), false, false, null);
    }

    void requestHeartbeat(Activity activity, AccountData data,
                          boolean force, ResultCallback<ActionStatus> callback) {
        // The two differ only in retry: forceHeartbeat makes a failure show the retry dialog at
        // once, requestHeartbeat waits for failTimes failures.
        sendHeartbeat(activity, data, force, false, callback);
    }

    void forceHeartbeat(Activity activity, AccountData data,
                        boolean force, final ResultCallback<ActionStatus> callback) {
        sendHeartbeat(activity, data, force, true, callback);
    }

    /**
     * Returns true only for a non-empty uid that differs from lastUid, storing it and dropping the
     * token tied to the old account; an empty uid returns false and changes nothing.
     */
    boolean checkUidChanged() {
        String newUID = sdk().getAccount().uid;
        Logger.debugFormat("olduid=%s,newUID=%s", lastUid, newUID);
        if (TextUtils.isEmpty(newUID)) {
            return false;
        }

        long nUID = Long.parseLong(newUID);
        if (lastUid != nUID) {
            lastUid = nUID;
            token = "";
            return true;
        }

        return false;
    }

    /**
     * Called through the manager's onSessionUpdate; clears the dialog flag so counting resumes,
     * shows the held bubble with the new params, and drops it.
     */
    void flushPending(Map<String, Object> params) {
        dialogShowing = false;
        if (pendingBubble != null) {
            view.showBubble(activity, pendingBubble, params);
        }
        pendingBubble = null;
        view.clearNotice();
    }

    /**
     * Leaves interval, retryCount and retryDialogVisible as they are.
     */
    void reset() {
        token = "";
        lastUid = -1;
        dialogShowing = false;
        pendingBubble = null;
        countdownSetUp = false;
    }

    /**
     * "-1" when no uid is held.
     */
    String getLastUid() {
        return String.valueOf(lastUid);
    }
}
