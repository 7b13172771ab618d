/*
 * Shows the anti-addiction popups for one AntiAddictionView. Entities are looked up in a map by
 * key and routed by runtime type to a dialog, bubble or loading-dialog builder, and each button's
 * ActionEntity is then run through handleButtonAction. Dialog paths call prepareDialog, which
 * sizes the touch area once and dismisses the previous dialog, and then store the new dialog in
 * currentDialog. The clicked dialog and the one behind it travel together, so an action can close
 * both or show the one behind again. The shared touchListener hit-tests raw touches against the
 * SdkContext touch target, and the loading dialog is tracked separately in loadingDialog.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ActionEntity;
import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.ActionTip;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AgaEntity;
import cn.m4399.operate.BubbleEntity;
import cn.m4399.operate.DualPopupEntity;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PopupEntity;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.VisitorEntity;
import cn.m4399.operate.AccountData;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.component.BubbleView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * Owns the anti-addiction dialogs, the bubble and the loading dialog for one AntiAddictionView.
 * Only one currentDialog is kept, because every show path that goes through prepareDialog
 * dismisses the previous one first.
 */
class AntiPopupManager {
    /**
     * Set only by showDialogInUI, showPopupInUI and showDualPopupInUI; visitor dialogs and the
     * loading dialog are never stored here.
     */
    private Dialog currentDialog;
    /**
     * Package-visible because BubbleLoadCallback reads it when a banner's load result arrives;
     * each showBubbleInUI call overwrites it.
     */
    BubbleView bubbleView;
    private LoadingDialog loadingDialog;
    /**
     * Side of the touch hit area in pixels: 100dp converted in prepareDialog, so about 300px at a
     * density of 3. While it is still 0, touchListener's range check can never pass.
     */
    private int closeSize;
    private final AntiAddictionView actionHandler;

    /**
     * Shared by every dialog built here and by the loading dialog; the bubble does not use it.
     */
    private final TouchListener touchListener = new TouchListener() {
        @Override
        public void onTouch(MotionEvent event) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            // The target position comes from SdkContext on every touch, so it can move between
            // touches.
            Pair<Integer, Integer> pair = SdkContext.getInstance().getTouchTarget().getPosition();
            int left = pair.first == null ? 0 : pair.first;
            int top = pair.second == null ? 0 : pair.second;
            // A missing coordinate counts as 0, and a position of (0, 0) is treated as no target,
            // so the touch is ignored.
            if (left == 0 && top == 0) return;
            // Touches around the target position trigger it
            if (x > left - closeSize / 3 && x < left + closeSize &&
                    y > top - closeSize / 3 && y < top + closeSize) {
                // Example: with closeSize 300 and the target at (1000, 200), x must be 901 to 1299
                // and y 101 to 499. The box reaches a third of closeSize left and up but a full
                // closeSize right and down.
                SdkContext.getInstance().getTouchTarget().onTouched();
            }
        }
    };

    AntiPopupManager(AntiAddictionView actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * Sends the ACTION_CLOSE_SECONDARY intent from the given activity. Only showDialogInUI calls
     * it, after prepareDialog and before the new AgaDialog is shown.
     */
    private void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(CloseDialog.ACTION_CLOSE_SECONDARY));
    }

    /**
     * Clearing the field, also when dismiss throws, lets showLoadingDialog build a new dialog later.
     * Exceptions from dismiss are swallowed so the caller carries on.
     */
    private void closeLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loadingDialog = null;
        }
    }

    /**
     * Routes the entity stored under key to actionHandler by its runtime type. Every type except
     * BubbleEntity first marks the controller's popup as showing. A null map, a missing key or an
     * unknown type shows nothing.
     */
    private void showFromMap(Activity activity, Map<String, Object> map, String key) {
        // Called only from the loading dialog's callback. Unlike showEntryFromMap, it hands most
        // types to actionHandler rather than the show*InUI methods, and a visitor dialog opened
        // here has no dialog behind it.
        if (map != null && map.containsKey(key)) {
            Object entity = map.get(key);
            if (entity instanceof PopupEntity) {
                SdkContext.getInstance().getAntiController().setDialogShowing(true);
                actionHandler.showAntiAuthDialog(activity, (PopupEntity) entity, map);
            } else if (entity instanceof BubbleEntity) {
                actionHandler.showBubble(activity, (BubbleEntity) entity, map);
            } else if (entity instanceof VisitorEntity) {
                SdkContext.getInstance().getAntiController().setDialogShowing(true);
                showVisitorDialog(activity, null, map, (VisitorEntity) entity);
            } else if (entity instanceof AgaEntity) {
                SdkContext.getInstance().getAntiController().setDialogShowing(true);
                actionHandler.showDialog(activity, (AgaEntity) entity, map);
            } else if (entity instanceof DualPopupEntity) {
                SdkContext.getInstance().getAntiController().setDialogShowing(true);
                actionHandler.showReviewDialog(activity, (DualPopupEntity) entity, map);
            }
        }
    }

    /**
     * The closeSize check means the dp conversion runs once, with the display metrics of the first
     * activity that reaches this point.
     */
    private void prepareDialog(Activity activity) {
        if (closeSize <= 0) {
            closeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    activity.getResources().getDisplayMetrics());
        }

        // The dismissed dialog may still be passed as the one behind to the next dialog, and
        // pop_back can show it again.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    /**
     * dialog is the one that was clicked and behind is the one behind it; either may be null.
     * action.type must not be null, since switching on a null String throws. Unknown types do
     * nothing. "pop_back" dismisses dialog and shows behind again, when there is one.
     */
    private void handleButtonAction(final Activity activity, final Dialog dialog, final Dialog behind,
                                    ActionEntity action, final Map<String, Object> map) {
        switch (action.type) {
            // Opens real-name auth and leaves both dialogs open.
            case "wssfxx": {
                AntiAuthLauncher.showRealNameAuth(activity);
                break;
            }
            case "new_popups": {
                // The next entity is shown first, with the clicked dialog as the one behind it,
                // and only then are both closed. The new dialog keeps that reference, so a later
                // pop_back can reopen the clicked one.
                showEntryFromMap(activity, dialog, map, action.nextKey);
                dismissBoth(dialog, behind);
                break;
            }
            case "exit_game": {
                // Logs out, closes both dialogs, and then stops every anti-addiction task in the
                // controller.
                OperateCenter.getInstance().logout();
                dismissBoth(dialog, behind);
                SdkContext.getInstance().getAntiController().stopAll();
                break;
            }
            case "switch_account": {
                // Both dialogs stay open until authorization succeeds.
                switchAccount(activity, dialog, behind);
                break;
            }
            case "exit_popup": {
                // A heartbeat for the current account decides the outcome, and the loading dialog
                // shown here is dismissed first in every case.
                final ProgressDialog loading = ProgressDialog.showLoading(
                        activity, ResUtils.getStringId("m4399_ope_loading"));
                SdkContext.getInstance().getAntiController().requestHeartbeat(activity, SdkContext.getInstance().getAccount(), false,
                        new ResultCallback<ActionStatus>() {
                            @Override
                            public void onResult(OperationResult<ActionStatus> ret) {
                                loading.dismiss();
                                int code = ret.getCode();
                                // A failed result, or code 401, 402 or 403, only shows the message
                                // and keeps both dialogs open. For example, a successful code 300
                                // updates the session and closes both dialogs without logging out.
                                if (!ret.isSuccess() ||
                                        code == 401 || code == 402 || code == 403) {
                                    ToastUtils.show(ret.getMessage());
                                } else {
                                    actionHandler.onSessionUpdate(map);
                                    dismissBoth(dialog, behind);
                                    // Only these four codes also log the account out, after the
                                    // dialogs have closed.
                                    if (code == 100 || code == 200 || code == 201 || code == 202) {
                                        AccountActions.logout();
                                    }
                                }
                            }
                        });
                break;
            }
            case "pop_back": {
                // With no dialog behind (an age-rating dialog, a bubble, a visitor dialog from the
                // map), going back just closes the clicked one.
                dismissBoth(dialog, null);
                if (behind != null) {
                    behind.show();
                }
                break;
            }
            case "kill_process": {
                // Stops the controller and finishes the activity held by SdkContext, which is not
                // necessarily the one passed in, before killing this process.
                SdkContext.getInstance().getAntiController().stopAll();
                SdkContext.getInstance().getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            }
        }
    }

    /**
     * Accepts null for either argument.
     */
    private void dismissBoth(Dialog dialog, Dialog behind) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (behind != null) {
            behind.dismiss();
        }
    }

    private void switchAccount(final Activity activity,
                               final Dialog dialog,
                               final Dialog behind) {
        // On failure nothing happens and both dialogs stay open. On success ret.getData() must be
        // non-null, because getUser is called on it directly.
        AccountApi.authorize(
                activity,
                23,
                new ResultCallback<AccountData>() {
                    @Override
                    public void onResult(OperationResult<AccountData> ret) {
                        if (ret.isSuccess()) {
                            dismissBoth(dialog, behind);
                            OperateCenter.getInstance().getOnInitGloabListener()
                                    .onSwitchUserAccountFinished(false, ret.getData().getUser());
                        }
                    }
                }
        );
    }

    /**
     * Counterpart of showFromMap for button actions. It calls the show*InUI methods directly,
     * passes the clicked dialog as the one behind to the visitor, real-name and dual popups, and
     * never sets the controller's dialog-showing flag.
     */
    private void showEntryFromMap(final Activity activity, Dialog dialog,
                                  Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key)) {
            Object entity = map.get(key);
            if (entity instanceof PopupEntity) {
                showPopupInUI(activity, (PopupEntity) entity, map, dialog);
            } else if (entity instanceof BubbleEntity) {
                showBubbleInUI(activity, (BubbleEntity) entity, map);
            } else if (entity instanceof VisitorEntity) {
                showVisitorDialog(activity, dialog, map, (VisitorEntity) entity);
            } else if (entity instanceof AgaEntity) {
                showDialogInUI(activity, (AgaEntity) entity, map);
            } else if (entity instanceof DualPopupEntity) {
                showDualPopupInUI(activity, (DualPopupEntity) entity, map, dialog);
            }
        }
    }

    /**
     * Both buttons run their action with the new AntiTipDialog as the clicked dialog and dialog as
     * the one behind. This path skips prepareDialog and leaves currentDialog unchanged, so the
     * previous dialog is not dismissed and closeSize is only set if an earlier path ran.
     */
    private void showVisitorDialog(final Activity activity, final Dialog dialog,
                                   final Map<String, Object> map, final VisitorEntity entity) {
        (new AntiTipDialog(activity, entity,
                new AbsDialog.Builder()
                        .layout(ResUtils.getLayoutId("m4399_ope_aga_visitor_dialog"))
                        .width(ResUtils.getDimenId("m4399_ope_dialog_width_big"))
                        .positive(entity.getPositiveText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface iface, int i) {
                                handleButtonAction(
                                        activity, (AntiTipDialog) iface, dialog, entity.getPositiveAction(), map);
                            }
                        })
                        .negative(entity.getNegativeText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface iface, int i) {
                                handleButtonAction(
                                        activity, (AntiTipDialog) iface, dialog, entity.getNegativeAction(), map);
                            }
                        })))
                .setTouchListener(touchListener)
                .show();
    }

    /**
     * Opens an ActionTip's link either in the external router or in a full-screen web page. A dead
     * activity or a null tip only logs.
     */
    void openRouter(Activity activity, ActionTip entity) {
        if (!ActivityUtils.isAlive(activity)) {
            Logger.debug("WARNING:  error for activity is null");
            return;
        }
        if (entity == null) {
            Logger.debug("WARNING:  error for entity is null");
            return;
        }

        // The router is used only when the named package can handle the router action and routerId
        // is nonzero. With routerId 0, entity.url opens in BBSFragment inside OperateActivity,
        // titled entity.title.
        if (ActivityUtils.canHandle("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")
                && entity.routerId != 0) {
            (new GameBoxLauncher())
                    .forWebview(entity.routerId, entity.routerParams, "extra_main_anti")
                    .startGameBoxIntent(activity);
        } else {
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(BBSFragment.class)
                    .url(entity.url)
                    .style(1)
                    .title(entity.title)
                    .start(activity, OperateActivity.class);
        }
    }

    /*********************************** Show UI *****************************************/
    public void showDialogInUI(final Activity activity, final AgaEntity entity,
                               final Map<String, Object> map) {
        Logger.debug("showDialogInUI->%s", entity);
        // A dead or finishing activity only logs a warning. The link view opens entity.tip through
        // openRouter.
        if (ActivityUtils.isAlive(activity)) {
            prepareDialog(activity);

            // The broadcast goes out after the old dialog is dismissed and before the new one is
            // built.
            sendCloseBroadcast(activity);

            // The third constructor argument runs the negative action and the fourth the positive
            // one. Both pass no dialog behind, so pop_back simply closes this dialog.
            currentDialog = new AgaDialog(activity, entity,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRouter(activity, entity.tip);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int which) {
                            handleButtonAction(
                                    activity, (AgaDialog) iface, null, entity.getNegativeAction(), map);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface iface, int which) {
                            handleButtonAction(
                                    activity, (AgaDialog) iface, null, entity.getPositiveAction(), map);
                        }
                    })
                    .setTouchListener(touchListener);
            currentDialog.show();
        } else {
            Logger.warn("activity is null or isFinishing");
        }
    }

    /**
     * A dead activity is skipped silently here, unlike in showDialogInUI. The dialog argument
     * becomes the one behind, which pop_back can show again. The close view runs primaryAction and
     * the account view runs secondaryAction.
     */
    public void showPopupInUI(final Activity activity, final PopupEntity antiAuth,
                              final Map<String, Object> map, final Dialog dialog) {
        if (ActivityUtils.isAlive(activity)) {
            prepareDialog(activity);

            // The listeners pass their own dialog as the clicked one, also after another show call
            // has replaced currentDialog and pop_back has shown this one again.
            final RealNameAuthDialog authDialog = new RealNameAuthDialog(activity, antiAuth);
            currentDialog = authDialog
                    .setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleButtonAction(
                                    activity, authDialog, dialog, antiAuth.primaryAction, map);
                        }
                    })
                    .setAccountListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleButtonAction(
                                    activity, authDialog, dialog, antiAuth.secondaryAction, map);
                        }
                    })
                    .setTouchListener(touchListener);
            currentDialog.show();
        }
    }

    /**
     * Same flow as showPopupInUI, but with a ManualCheckDialog; the listeners use checkDialog for
     * the same reason they use authDialog there.
     */
    public void showDualPopupInUI(final Activity activity, final DualPopupEntity entity,
                                  final Map<String, Object> map, final Dialog dialog) {
        if (ActivityUtils.isAlive(activity)) {
            prepareDialog(activity);

            final ManualCheckDialog checkDialog = new ManualCheckDialog(activity, entity);
            currentDialog = checkDialog
                    .setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleButtonAction(
                                    activity, checkDialog, dialog, entity.primaryAction, map);
                        }
                    })
                    .setAccountListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleButtonAction(
                                    activity, checkDialog, dialog, entity.secondaryAction, map);
                        }
                    })
                    .setTouchListener(touchListener);
            currentDialog.show();
        }
    }

    /**
     * Does not go through prepareDialog, so currentDialog stays open and closeSize is unchanged.
     * BubbleLoadCallback reads bubbleView when its result arrives, so a later bubble that replaces
     * the field changes which view it passes on.
     */
    public void showBubbleInUI(final Activity activity, final BubbleEntity bubble,
                               final Map<String, Object> map) {
        if (ActivityUtils.isAlive(activity)) {
            Logger.debug("showBubbleInUI->%s", bubble);
            bubbleView = AntiBannerFactory.buildBanner(activity, bubble,
                    new BubbleLoadCallback(this, activity, bubble));
            final ActionEntity action = bubble.action;
            // bubble.action must be non-null. A button is added only when its type is non-empty,
            // and its label is parsed as HTML.
            if (!TextUtils.isEmpty(action.type)) {
                bubbleView.setAction(Html.fromHtml(action.label), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action runs with no dialogs before the bubble closes, so a
                        // new_popups entity is already shown when the bubble goes away.
                        handleButtonAction(activity, null, null, action, map);
                        bubbleView.close();
                    }
                });
            }
            bubbleView.show(true);
        }
    }

    /**
     * While a loading dialog exists, any further call is dropped, so that call's info and map are
     * never used.
     */
    public void showLoadingDialog(final Activity activity, final PopupInfo info,
                                  final Map<String, Object> map) {
        // 保证只有一个验证框
        if (loadingDialog == null) {
            // The field is cleared before the next entity is shown under info.nextKey, so that
            // entity can open a new loading dialog.
            loadingDialog = new LoadingDialog(activity, info, new ResultCallback<Void>() {
                @Override
                public void onResult(OperationResult<Void> result) {
                    closeLoadingDialog();
                    showFromMap(activity, map, info.nextKey);
                }
            });
            loadingDialog.setTouchListener(touchListener).show();
        }
    }

    /**
     * Clears the field even if dismiss throws, so the next showLoadingDialog can build a new
     * dialog.
     */
    public void dismissLoading() {
        closeLoadingDialog();
    }

    /**
     * Neither currentDialog nor bubbleView is set to null. If dismissing the dialog or destroying
     * the bubble throws, the remaining steps are skipped and the exception is only printed.
     */
    public void dismissAll() {
        try {
            if (currentDialog != null) {
                currentDialog.dismiss();
            }

            if (bubbleView != null) {
                bubbleView.destroy();
            }

            closeLoadingDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
