/*
 * Places a payment order and routes the server's answer. pay builds the parameters with
 * buildParams and stores the HttpRequest in requester, which requestOrder sends and captcha
 * retries send again. handleResult maps the response "stat": success passes through, the four
 * idcard states show an anti-addiction dialog and return CODE_ANTI_ADDICTION, request_unusual
 * shows a captcha whose success resends the order, and any other value is reported and returned as
 * failed. From the anti-addiction dialog the user can open a forum post or start real-name
 * verification, and a successful verification finishes the activity.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.anti.AgaDialog;
import cn.m4399.operate.anti.BBSFragment;
import cn.m4399.operate.anti.AntiAuthLauncher;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.CodecUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.HashUtil;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用于下单
 */
public class OrderRequester {

    /**
     * Server "stat" values that handleResult switches on.
     */
    public static final String REQUEST_UNUSUAL = "request_unusual";
    private static final String MARK_REPEAT = "mark_repeat";

    private static final String IDCARD_NONE = "idcard_none";

    private static final String IDCARD_LESS_18 = "idcard_less_18";
    private static final String IDCARD_LESS_16 = "idcard_less_16";
    private static final String IDCARD_LESS_8 = "idcard_less_8";


    /**
     * Result code given to the callback when the order was refused for an anti-addiction identity
     * state.
     */
    public static final int CODE_ANTI_ADDICTION = 256;
    /**
     * Set by pay. requestOrder and both error reports read it, so pay must run before either.
     */
    private HttpRequest requester;

    /**
     * Copies the context's pay parameters into a new map and then adds the order, account and
     * config fields. Any key the context also supplies, such as "uid", is overwritten by the value
     * put here.
     */
    public static Map<String, String> buildParams(PayContext context) {
        String subject = context.getGoods().getName();
        Map<String, String> orderParams = context.getPayParams();
        Map<String, String> params = new HashMap<String, String>(orderParams);
        params.put("ac", "api");
        params.put("phone", "");
        params.put("device", SdkContext.getInstance().getDevice());
        String mark = context.getMark();
        params.put("mark", mark);
        params.put("pay_money", String.valueOf(context.getMoney()));
        params.put("jelock", "1");
        // For pay type "39", plus signs are removed from the subject instead of URL-encoding it.
        // Every other type gets the URL-encoded name.
        if ("39".equals(context.getPayType())) {
            params.put("subject", subject.replaceAll("\\+", ""));
        } else {
            params.put("subject", CodecUtils.urlEncode(subject));
        }
        params.put("pay_type", context.getPayType());

        AccountData account = SdkContext.getInstance().getAccount();
        params.put("uid", account.uid);
        params.put("uname", account.username);
        params.put("token", account.accessToken);
        params.put("server", account.serverId);

        ConfigResponse.OperateConfig config = SdkContext.getInstance().getOperateConfig();
        params.put("game_union", config.gameUnion);
        params.put("game_name", config.gameName);
        // The signature hashes the joined fields, including the URL-encoded username, and keeps
        // characters 8 to 23 of the hash. For example, a 32-character hash gives its middle 16
        // characters.
        params.put("sdk_sign", HashUtil.hash(CodecUtils.concatAndEncode(config.gameUnion, context.getPayType(),
                context.getMoney(), mark, account.uid, CodecUtils.urlEncode(account.username), account.accessToken))
                .substring(8, 24));
        // Only pay type "77" gets the game name added as "body".
        if ("77".equals(context.getPayType())) {
            params.put("body", config.gameName);
        }
        return params;
    }

    /**
     * A failed request is reported as a "pay.order" event and passed unchanged to the callback. A
     * successful one is examined by handleResult.
     */
    private void requestOrder(final FragmentActivity activity, final PayContext context, final ResultCallback<JsonResult> callback) {
        requester.send(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                if (result.isSuccess()) {
                    handleResult(activity, context, result, callback);
                } else {
                    new ErrorReporter()
                            .setEvent("pay.order")
                            .setUrl(requester.getUrl())
                            .setMessage(String.valueOf(result))
                            .setCode(result.getCode())
                            .report();
                    callback.onResult(result);
                }
            }
        });
    }

    private void handleResult(final FragmentActivity activity, PayContext context,
                              OperationResult<JsonResult> result, final ResultCallback<JsonResult> callback) {
        JSONObject data = result.getData().getData();
        String stat = data.optString("stat", "error");

        // Joins "msg" and "error_msg". For example, msg "limit" with no error_msg gives "limit",
        // and if both are missing the generic network error text is used.
        String msg = data.optString("msg", "") + data.optString("error_msg", "");
        if (TextUtils.isEmpty(msg)) {
            msg = ResUtils.getString(ResUtils.stringId("m4399_login_volley_network_error"));
        }
        switch (stat) {
            case "success":
                callback.onResult(result);
                break;
            //防沉迷风控
            case IDCARD_NONE:
            case IDCARD_LESS_8:
            case IDCARD_LESS_16:
            case IDCARD_LESS_18:
                // The dialog is shown and the callback is told about the refusal straight away,
                // without waiting for the user's choice in the dialog.
                showAddictionDialog(activity, context, data, msg);
                callback.onResult(new OperationResult<>(CODE_ANTI_ADDICTION,
                        false, ResUtils.stringId("m4399_pay_status_failed_details_aga"), result.getData()));
                break;
            case REQUEST_UNUSUAL:
                // The callback is not called here; it is called later, when the captcha is
                // cancelled or the resent order gets an answer.
                showCaptcha(activity, context, callback);
                break;
            // mark_repeat falls through to the same report-and-fail path as any unknown stat.
            case MARK_REPEAT:
            default:
                new ErrorReporter()
                        .setEvent("pay.order")
                        .setUrl(requester.getUrl())
                        .setMessage(String.valueOf(data))
                        .setCode(OperationResult.CODE_FAILED)
                        .report();
                callback.onResult(new OperationResult<>(OperationResult.CODE_FAILED, false, msg, result.getData()));
                break;
        }
    }

    private void showCaptcha(final FragmentActivity activity, final PayContext context,
                             final ResultCallback<JsonResult> callback) {
        // Code 1 gives a cancelled result. Any other code resends the stored requester, so the
        // parameters are not rebuilt for the retry.
        new OrderCaptcha(activity) {
            @Override
            protected void onCaptchaResult(int code) {
                if (code == 1) {
                    callback.onResult(new OperationResult<>(OperationResult.CODE_CANCELLED, false, ResUtils.stringId("m4399_pay_captcha_msg_evaded")));
                } else {
                    requestOrder(activity, context, callback);
                }
            }
        }.show();
    }

    private void showAddictionDialog(final Activity activity,
                                     final PayContext context,
                                     final JSONObject orderData,
                                     final String message) {
        // Receives the whole order JSON because fillFrom reads fields from both the outer object
        // and its "data" object.
        final AddictionModel addiction = new AddictionModel();
        addiction.fillFrom(orderData);
        new AgaDialog(activity, addiction, message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRouter(activity, addiction.detailUrl, addiction.forumsId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog passed to this listener is cast to AgaDialog and handed on to the
                // verification flow.
                verifyAddiction(activity, (AgaDialog) dialog, context);
            }
        }).show();
    }

    private void verifyAddiction(final Activity activity,
                                 final AgaDialog dialog,
                                 final PayContext context) {
        //显示实名登记界面
        AntiAuthLauncher.showAuthFlow(activity, dialog, new ResultCallback<Void>() {
            @Override
            public void onResult(OperationResult<Void> result) {
                // Acts only when verification succeeded and the activity is still alive. When the
                // context requires auth, the order mark, amount and pay detail are reported before
                // the activity is finished.
                if (result.isSuccess() && ActivityUtils.isAlive(activity)) {
                    if (context.isAuthRequired()) {
                        context.getAnalytics().report(
                                context.order.mark(),
                                context.getMoney(),
                                context.getPayDetail());
                    }
                    activity.finish();
                }
            }
        });
    }

    //打开论坛
    private void openRouter(Activity activity, String url, int forumsId) {
        // An empty detail URL only logs a warning, so the forum button does nothing.
        if (TextUtils.isEmpty(url)) {
            Logger.warn("WARNING:  error for url isEmpty");
            return;
        }

        // When that router is installed, the post id is the part of the URL after the last hyphen.
        // For example, "...-8812" gives 8812, while "...-8812.html" fails to parse and leaves 0.
        if (GameBoxLauncher.isPackageInstalled("com.m4399.gamecenter.action.ROUTER")) {
            int postId = 0;
            if (url.contains("-")) {
                String substring = url.substring(url.lastIndexOf("-") + 1);
                try {
                    postId = Integer.parseInt(substring);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            new GameBoxLauncher()
                    .forPostDetail(postId, forumsId, "extra_pay_anti")
                    .show(activity);
        } else {
            // Otherwise the URL opens in a full-screen portrait web page hosted in
            // OperateActivity.
            HtmlFullScreenFragment54.newBuilder()
                    .setFragment(BBSFragment.class)
                    .setUrl(url)
                    .setOrientation(Configuration.ORIENTATION_PORTRAIT)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * Where the order's state is asked for.
     */
    public static String inquiryUrl(String orderId) {
        // The order id is URL-encoded before it is added to the query string.
        return "https://pay.example/sdk_pay_notify.php?ac=inquiry&order=" + CodecUtils.urlEncode(orderId);
    }

    /**
     * Each call builds a fresh request from the current context and replaces requester, which
     * later captcha retries then reuse.
     */
    public void pay(final FragmentActivity activity, final PayContext context, final ResultCallback<JsonResult> callback) {
        Map<String, String> params = buildParams(context);

        requester = HttpRequest.create()
                .url("https://pay.example/sdk_pay_notify.php")
                .params(params);

        requestOrder(activity, context, callback);
    }
}
