/*
 * Runs a payment in a full-screen HTML dialog and turns how the page ends into a RechargeStatus
 * for the caller. startPay opens PayWebDialog on the order's "url", titled with the channel name.
 * Every outcome goes through the dialog's onResult, then toStatus, then the caller's callback.
 * Interceptors end the flow on page loads: a "pay_info_display" URL reports failure. An
 * "ac=display" URL triggers a POST to the status URL, and the order type's InquiryRule turns the
 * reply into the result. Exiting asks for confirmation, and confirming reports cancellation.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.recharge.inquire.InquiryRule;
import cn.m4399.operate.recharge.inquire.InquiryRules;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONObject;

/**
 * 用户通过网页界面进行支付的控制器。
 */
class WebPayHandler extends RechargeHandler {

    @Override
    protected void startPay(FragmentActivity activity, final JSONObject data,
                            final ResultCallback<RechargeStatus> callback) {
        String channelName = getCurrentOrder().getChannel().channelName;
        new PayWebDialog(activity, channelName, data.optString("url")) {
            @Override
            void onResult(OperationResult<Void> result) {
                // WebPayHandler.this is needed because this code sits in an anonymous subclass of
                // an inner class.
                callback.onResult(WebPayHandler.this.toStatus(result));
            }
        }.show();
    }

    abstract class PayWebDialog extends HtmlFullScreenDialog {
        public PayWebDialog(@NonNull Activity activity, String title, String url) {
            // The owner activity is set so that onConfirmExit can anchor its confirmation dialog
            // with getOwnerActivity.
            super(activity, url, 1,
                    new AbsDialog.Builder().setThemeId(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .setLayoutRes(ResUtils.getLayoutId("m4399_ope_support_fragment_html"))
                            .setWidth(-1).setName(title));
            setOwnerActivity(activity);
        }

        abstract void onResult(OperationResult<Void> result);

        private void startConfirmRequest(final ResultCallback<Void> callback) {
            // On success, the inner JSON data is parsed by the rule for the current order type. On
            // failure, the code and message are copied into a Void result and the JSON payload is
            // dropped. In both branches the callback runs before the dialog is dismissed.
            HttpRequest.post().url(WebPayHandler.this.getStatus().getUrl()).send(JsonResult.class, new ResultCallback<JsonResult>() {
                @Override
                public void onResult(OperationResult<JsonResult> jsonResultData) {
                    if (jsonResultData.isSuccess()) {
                        JSONObject resultJson = jsonResultData.getData().getData();
                        InquiryRule inquiryRule = InquiryRules.findRule(WebPayHandler.this.getCurrentOrder().getType());
                        callback.onResult(inquiryRule.parse(resultJson));
                    } else {
                        callback.onResult(new OperationResult<Void>(jsonResultData));
                    }

                    dismiss();
                }
            });
        }

        @Override
        protected void onConfirmExit() {
            // The positive button closes the prompt, reports CODE_CANCELLED with a localized
            // message, then dismisses the payment dialog. The negative button only closes the
            // prompt and leaves the payment page open. The prompt is cancelable.
            new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                    .setTitle(ResUtils.getStringId("m4399_pay_impl_web_retain_title"))
                    .setPositiveButton(ResUtils.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onResult(new OperationResult<Void>(
                                    OperationResult.CODE_CANCELLED, false,
                                    ResUtils.getStringId("m4399_pay_status_cancelled_details")));
                            dismiss();
                        }
                    })
                    .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true), ResUtils.getStringId("m4399_pay_impl_web_retain_message")).show();
        }

        @Override
        protected UrlInterceptor[] getUrlInterceptors() {
            // The status is set to 2 each time the interceptors are requested.
            WebPayHandler.this.updateStatus(2);
            return new UrlInterceptor[]{new UrlInterceptor() {
                @Override
                public boolean shouldIntercept(String url) {
                    return url.contains("pay_info_display");
                }

                @Override
                public boolean interceptLoad(WebView view, String url) {
                    // The failure is reported first, then the dialog closes. Returning true
                    // consumes the load so the page is not shown.
                    OperationResult<Void> result = new OperationResult<Void>(OperationResult.CODE_FAILED, false,
                            ResUtils.getStringId("m4399_pay_impl_web_pay_failed"));
                    onResult(result);
                    close();
                    return true;
                }
            }, new PayUrlInterceptor(this)};
        }

        class PayUrlInterceptor implements UrlInterceptor {
            final PayWebDialog dialog;

            PayUrlInterceptor(PayWebDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public boolean shouldIntercept(String url) {
                // A matching URL starts the confirmation request instead of loading. interceptLoad
                // returns true to consume the load.
                return url.contains("ac=display");
            }

            @Override
            public boolean interceptLoad(WebView view, String url) {
                dialog.startConfirmRequest(new PayResultCallback(this));
                return true;
            }

            class PayResultCallback implements ResultCallback<Void> {
                final PayUrlInterceptor interceptor;

                PayResultCallback(PayUrlInterceptor interceptor) {
                    this.interceptor = interceptor;
                }

                @Override
                public void onResult(OperationResult<Void> result) {
                    interceptor.dialog.onResult(result);
                    interceptor.dialog.close();
                }
            }
        }
    }
}
