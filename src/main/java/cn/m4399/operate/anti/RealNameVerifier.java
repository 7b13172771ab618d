/*
 * Submits a player's name and ID number for real-name verification, with a local shortcut for
 * minors. checkRealName first checks the ID locally. If the ID is well formed, belongs to someone
 * under 18 and the real-name store already says verified, it clears that flag and requests the
 * under-age info, then shows an UnderAgeDialog. Otherwise, or when that request fails, it posts
 * the encrypted name and ID to the real-name endpoint and records the returned ID state on the
 * account and in the store. A successful server result, and either button of the UnderAgeDialog,
 * lead to logoutIfNeeded, whose heartbeat status decides whether to stop the watch, log out and
 * close the dialogs.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PhoneCipher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UnderAgeInfo;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 实名认证.
 */
class RealNameVerifier {

    /**
     * 实名认证访问地址
     */
    private static final String REALNAME_URL = "https://m.sdk-api.example/openapiv2/oauth-realname.html";

    /**
     * Submits the real name and id card number to the server.
     *
     * @param activity       该认证窗口对应的activity
     * @param trueName       姓名
     * @param idNumber       身份证号码
     * @param manuallyDialog 手动认证窗口
     * @param finalDialog    请求结束后关闭的弹窗，可为null
     * @param callback       结果回调
     */
    static void checkRealName(Activity activity, String trueName, String idNumber,
                              final PromptDialog manuallyDialog,
                              final DialogInterface finalDialog,
                              final ResultCallback<IdCardInfo> callback) {
        // 身份证号有效且为未成年时，不提交服务器，直接走未成年处理
        if (isValidIdCard(idNumber) && isVerifiedMinor(idNumber)) {
            // Clearing the flag is what stops a loop. isVerifiedMinor only returns true while the
            // store says verified. If RealNameResultCallback fails and calls back into
            // checkRealName, that second call skips this branch and goes to the server.
            SdkContext.instance().getRealNameStore().setVerified(false);
            // In this branch, callback and finalDialog are not used directly. callback is reached
            // only if the under-age request fails and the fallback goes to the server, and then
            // with finalDialog null.
            submitRealNameCheck(activity, trueName, idNumber, manuallyDialog, callback);
            return;
        }

        // The loading dialog is shown before the request and dismissed first in the response
        // callback, on success or failure.
        final Dialog loading = ProgressDialog.create(activity, ResUtils.getStringId("m4399_ope_loading"));
        loading.show();
        final AccountData account = SdkContext.instance().getAccount();
        HashMap<String, String> params = new HashMap<>();
        params.put("device", SdkContext.instance().getDeviceId());
        params.put("state", account.state);
        // Name and ID are each encrypted with their own key, while the device id and the account's
        // state are sent as plain values.
        params.put("real_name", PhoneCipher.encrypt("zExv8", trueName));
        params.put("id_serial", PhoneCipher.encrypt("UPaGq", idNumber));
        final ResultCallback<IdCardInfo> requestCallback = new ResultCallback<IdCardInfo>() {
            @Override
            public void onResult(OperationResult<IdCardInfo> result) {
                loading.dismiss();
                if (result.isSuccess()) {
                    IdCardInfo idInfo = result.getData();
                    // The account's ID-card fields and the store's verified flag are updated
                    // before logoutIfNeeded runs. The flag set here is what a later
                    // isVerifiedMinor call reads.
                    account.updateIdCard(idInfo.idCardState, idInfo.idCheckedReal,
                            idInfo.idCardEditable, idInfo.validateState);
                    SdkContext.instance().getRealNameStore().setVerified(idInfo.idCheckedReal);
                    logoutIfNeeded(activity, manuallyDialog);
                } else {
                    // On failure the manual dialog is shown again, putting it back on screen.
                    manuallyDialog.show();
                }
                // The caller's callback receives every server result, success or failure, before
                // finalDialog is dismissed.
                callback.onResult(result);

                // 最后关闭上层弹窗
                if (finalDialog != null) {
                    finalDialog.dismiss();
                }
            }
        };

        HttpRequest.create()
                .url(REALNAME_URL)
                .params(params)
                .request(IdCardInfo.class, requestCallback);
    }

    /**
     * Requests the under-age info; the result is handled by {@link RealNameResultCallback}.
     */
    private static void submitRealNameCheck(Activity activity, String trueName, String idNumber,
                                            final PromptDialog manuallyDialog,
                                            ResultCallback<IdCardInfo> callback) {
        ResultCallback<UnderAgeInfo> checkCallback =
                new RealNameResultCallback(activity, trueName, idNumber,
                        manuallyDialog, callback);
        AntiAuthLauncher.reportAuthOk(checkCallback);
    }

    /**
     * Holds the original arguments so that a failed request can rerun checkRealName with the same
     * inputs.
     */
    static final class RealNameResultCallback implements ResultCallback<UnderAgeInfo> {
        final Activity activity;
        final String trueName;
        final String idNumber;
        final PromptDialog manuallyDialog;
        final ResultCallback<IdCardInfo> callback;

        RealNameResultCallback(Activity activity, String trueName, String idNumber,
                               PromptDialog manuallyDialog, ResultCallback<IdCardInfo> callback) {
            this.activity = activity;
            this.trueName = trueName;
            this.idNumber = idNumber;
            this.manuallyDialog = manuallyDialog;
            this.callback = callback;
        }

        @Override
        public void onResult(OperationResult<UnderAgeInfo> result) {
            if (!result.isSuccess()) {
                // Passes null as finalDialog, because this path never received one to close.
                checkRealName(activity, trueName, idNumber, manuallyDialog, null, callback);
                return;
            }

            // 未成年人
            UnderAgeInfo info = result.getData();
            // Both buttons end in logoutIfNeeded. The positive one calls it directly; the negative
            // one cancels the dialog, which fires the cancel listener set below. Any other cancel,
            // such as the back key, takes the same route.
            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .positive(info.getConfirmButton().getText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logoutIfNeeded(activity, manuallyDialog);
                                }
                            })
                    .negative(info.getCancelButton().getText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            UnderAgeDialog dialog = new UnderAgeDialog(activity, builder,
                    info.getTitle(), info.getUnderAgeTip());
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    logoutIfNeeded(activity, manuallyDialog);
                }
            });
            dialog.show();
            // hide keeps the manual dialog alive rather than dismissing it, so logoutIfNeeded can
            // still dismiss it later.
            manuallyDialog.hide();
        }
    }

    /**
     * Runs a heartbeat. On a failed request or status 401/402/403 it only toasts, leaving the
     * watch running and the dialog open. Every other status stops the watch and dismisses the
     * dialog and the anti dialogs left behind it. Only 100/200/201/202 also log out.
     */
    private static void logoutIfNeeded(Activity activity, final PromptDialog dialog) {
        SdkContext.instance().getAntiController()
                .requestHeartbeat(
                        activity,
                        SdkContext.instance().getAccount(),
                        false,
                        new ResultCallback<ActionStatus>() {
                            @Override
                            public void onResult(OperationResult<ActionStatus> result) {
                                int status = result.getCode();
                                // Failed or rejected: only show the message.
                                if (!result.isSuccess() || status == 401
                                        || status == 402
                                        || status == 403) {
                                    ToastUtils.show(result.getMessage());
                                    return;
                                }

                                // The watch stops for every status that gets past the check above,
                                // including ones that do not log out. For example, a successful
                                // status of 300 stops the watch and closes the dialogs without
                                // logging out.
                                SdkContext.instance().getAntiController().stopWatch();

                                // Statuses that require logging out.
                                if (status == 100
                                        || status == 200
                                        || status == 201
                                        || status == 202) {
                                    AccountActions.logout();
                                }

                                dialog.dismiss();
                                activity.sendBroadcast(new Intent(CloseDialog.ACTION_CLOSE_SECONDARY));
                            }
                        });
    }

    /**
     * 判断身份证持有人是否未成年且已预判通过实名认证
     *
     * @param idCard 身份证号码
     * @return 未成年且已通过返回true，否则返回false
     */
    private static boolean isVerifiedMinor(String idCard) {
        try {
            // 判断身份证年龄
            int year = Integer.parseInt(idCard.substring(6, 10)) + 18;
            String dateStr = year + idCard.substring(10, 14);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = sdf.parse(dateStr);
            Date current = new Date();
            // 已成年
            if (current.after(date)) {
                return false;
            }
            // 预判当前用户是否已经通过实名认证
            final boolean verified = SdkContext.instance().getRealNameStore().isVerified();
            if (verified) {
                return true;
            }
        } catch (Exception e) {
            // A string that is too short or a date that cannot be parsed lands here and returns
            // false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 验证身份证号码的格式与校验码。
     */
    private static boolean isValidIdCard(String idNumber) {
        // 是否为空
        if (TextUtils.isEmpty(idNumber)) {
            return false;
        }
        // 校验位数 < 18
        if (idNumber.length() < 18) {
            return false;
        }
        // 校验格式
        final String idCardVerify =
                "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)"
                        + "|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        // The pattern checks a non-zero first digit, a birth century of 18, 19 or 20, a month from
        // 01 to 12, a day pattern, and a final digit, X or x.
        if (!idNumber.matches(idCardVerify)) {
            return false;
        }
        if (idNumber.length() != 18) {
            return true;
        }
        try {
            // The pattern guarantees the first 17 characters are digits, so parseInt succeeds; any
            // exception still returns false.
            char[] chars = idNumber.toCharArray();
            // 前17位各自乘以加权因子并求和
            int[] idCardWi = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            // 第18位校验码
            String[] idCardY = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
            // The weighted sum mod 11 indexes the check table. For example, a sum of 189 gives 189
            // % 11 = 2, so the 18th character must be X, in either case since both sides are
            // upper-cased.
            int idCardWiSum = 0;
            for (int i = 0; i < 17; i++) {
                idCardWiSum += Integer.parseInt(String.valueOf(chars[i])) * idCardWi[i];
            }
            // 第18位与计算出的结果相同，则验证通过
            return idCardY[idCardWiSum % 11].toUpperCase().equals(
                    String.valueOf(chars[17]).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Filled through JsonResponseHandler. Any field left unset keeps 0 or false.
     */
    public static class IdCardInfo implements JsonResponseHandler {
        private int idCardState;
        private int validateState;
        private boolean idCheckedReal;
        private boolean idCardEditable;

        @Override
        public boolean checkResponse(int statusCode, JSONObject data) {
            JSONObject result = data.optJSONObject("result");
            // The response is accepted only when code is 200 and result holds an id_info object.
            return data.optInt("code") == 200 && result != null && result.optJSONObject("id_info") != null;
        }

        @Override
        public void parseIdInfo(JSONObject idInfo) {
            // Expects the object that contains id_info, not id_info itself. A missing object
            // leaves the defaults.
            if (idInfo == null) {
                return;
            }
            JSONObject object = idInfo.optJSONObject("id_info");
            if (object == null) {
                return;
            }
            // The opt getters return 0 or false for missing keys.
            idCardState = object.optInt("idcard_state");
            idCheckedReal = object.optBoolean("id_checked_real");
            idCardEditable = object.optBoolean("idcard_editable");
            validateState = object.optInt("validateState");
        }
    }

}
