/*
 * Fetches the real-name popup configuration from a label-index endpoint and turns it into one of
 * two dialogs, then wires up their close, account-switch and finish events. requestWindowInfo is
 * the shared entry point: it posts the device, the account state and a key, and forwards only
 * HTTP-200 results to the caller. The public methods then check isSuccess and parse the JSON
 * payload. showAuthFlow chooses between a manual-check dialog and the real-name dialog by the
 * payload's type field. Both paths register a global auth-finish callback on SdkContext and clear
 * it again when the dialog is dismissed; reportAuthOk reuses the same endpoint with a different
 * key.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.DualPopupEntity;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PopupEntity;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UnderAgeInfo;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class AntiAuthLauncher {
    /**
     * Endpoint shared by requestWindowInfo and reportAuthOk; only the key parameter tells the two
     * requests apart.
     */
    private static final String labelIndexUrl =
            "https://m.api.example/openapiv2/label-index.html";

    /**
     * Shows the real-name dialog on its own, with no account-switch or finish handling, and its
     * close button just dismisses it. Nothing is shown if the request fails or its result is not a
     * success.
     */
    public static void showRealNameAuth(final Activity activity) {
        requestWindowInfo(new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                // Results with a code other than 200 never get here, because requestWindowInfo
                // toasts them instead.
                if (result.isSuccess()) {
                    PopupEntity entity = new PopupEntity();
                    entity.parse(result.getData().getData());
                    final RealNameAuthDialog dialog = new RealNameAuthDialog(activity, entity);
                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Requests the window info and shows the manual check dialog (type 4)
     * or the real name dialog.
     */
    public static void showAuthFlow(final Activity activity, final AgaDialog agaDialog,
                                    final ResultCallback<Void> callback) {
        requestWindowInfo(new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                if (result.isSuccess()) {
                    // optInt yields 0 when type is missing, so anything other than an explicit 4
                    // falls through to the real-name dialog.
                    if (result.getData().getData().optInt("type") == 4) {
                        // The age dialog is hidden while the manual-check dialog is up, and the
                        // cancel listener below shows it again.
                        agaDialog.dismiss();
                        showManualCheckDialog(activity, agaDialog, result, callback);
                    } else {
                        showRealNameDialog(activity, agaDialog, result, callback);
                    }
                }
            }
        });
    }

    private static void showManualCheckDialog(final Activity activity, final AgaDialog agaDialog,
                                              OperationResult<JsonResult> result,
                                              final ResultCallback<Void> callback) {
        // DualPopupEntity parses the same payload that showRealNameDialog gives to PopupEntity,
        // here for the type-4 layout.
        DualPopupEntity entity = new DualPopupEntity();
        entity.parse(result.getData().getData());
        final ManualCheckDialog dialog = new ManualCheckDialog(activity, entity);
        dialog.setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses cancel rather than dismiss so that the OnCancelListener runs and
                        // restores the age dialog; dismissing from elsewhere does not restore it.
                        dialog.cancel();
                    }
                })
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchAccount(activity, dialog, callback);
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    // Showing a dialog whose window token is no longer valid throws, so a failure
                    // here is only logged.
                    agaDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Registered before show, so a finish reported through SdkContext while the dialog is open
        // closes it.
        SdkContext.getInstance().setAuthFinishCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(OperationResult<Void> result) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Although this listener is set after show, it still runs on every later dismissal,
        // including the one that follows cancel. It clears the global callback so that a closed
        // dialog is not dismissed again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkContext.getInstance().setAuthFinishCallback(null);
            }
        });
    }

    /**
     * Shows the real-name dialog on top of the age dialog, which stays visible until
     * authentication finishes.
     */
    private static void showRealNameDialog(final Activity activity, final AgaDialog agaDialog,
                                           OperationResult<JsonResult> result,
                                           final ResultCallback<Void> callback) {
        PopupEntity entity = new PopupEntity();
        entity.parse(result.getData().getData());
        final RealNameAuthDialog dialog = new RealNameAuthDialog(activity, entity);
        dialog.setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                })
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchAccount(activity, dialog, callback);
                    }
                })
                .setFinishCallback(new ResultCallback<Void>() {
                    @Override
                    public void onResult(OperationResult<Void> result) {
                        dialog.dismiss();
                        agaDialog.dismiss();
                    }
                });
        // Has the same effect as the finish callback, but for authentication completed outside
        // this dialog.
        SdkContext.getInstance().setAuthFinishCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(OperationResult<Void> result) {
                dialog.dismiss();
                agaDialog.dismiss();
            }
        });
        dialog.show();
        // RealNameAuthDialog delays its real dismiss by 800 ms, so the global callback is cleared
        // only after that delay.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkContext.getInstance().setAuthFinishCallback(null);
            }
        });
    }

    /**
     * Builds the request from the device id, the current account's state and the v2 window key,
     * then runs it asynchronously.
     */
    private static void requestWindowInfo(final ResultCallback<JsonResult> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().state);
        params.put("key", "sdk_smrz_window_v2");
        HttpRequest.create()
                .url(labelIndexUrl)
                .params(params)
                .execute(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> result) {
                        // Only code 200 reaches the caller. Any other code shows the server
                        // message as a toast, and the caller's callback is never invoked.
                        if (result.getCode() == 200) {
                            callback.onResult(result);
                        } else {
                            ToastUtils.show(result.getMessage());
                        }
                    }
                });
    }

    /**
     * Runs AccountApi.authorize for this activity. On success it closes the given dialog, reports
     * success to callback when one was given, and tells the global init listener that the account
     * switch finished, passing the new user. On failure nothing happens and the dialog stays open.
     */
    private static void switchAccount(final Activity activity, final DialogInterface dialog,
                                      final ResultCallback<Void> callback) {
        AccountApi.authorize(activity, 21,
                new ResultCallback<AccountData>() {
                    @Override
                    public void onResult(OperationResult<AccountData> result) {
                        if (result.isSuccess()) {
                            dialog.dismiss();
                            if (null != callback) {
                                callback.onResult(OperationResult.SUCCESS);
                            }
                            OperateCenter.getInstance().getOnInitGloabListener()
                                    .onSwitchUserAccountFinished(false,
                                            result.getData().getUser());
                        }
                    }
                });
    }

    /**
     * Reports a finished real-name check to the same endpoint using the ok key. The result is
     * parsed as UnderAgeInfo and handed to callback as is, without the 200 filter that
     * requestWindowInfo applies.
     */
    static void reportAuthOk(ResultCallback<UnderAgeInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().state);
        params.put("key", "sdk_smrz_window_ok");
        HttpRequest.create()
                .url(labelIndexUrl)
                .params(params)
                .execute(UnderAgeInfo.class, callback);
    }
}
