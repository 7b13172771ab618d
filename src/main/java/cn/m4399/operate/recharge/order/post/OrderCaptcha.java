/*
 * Dialog that makes the user pass an image captcha before an order is sent again. setupViews
 * fetches the first image. Each fetch decodes the response body into a bitmap and keeps its
 * Set-Cookie header, and verification sends the typed code back with that cookie plus the
 * account's uid and token. Subclasses get onCaptchaResult(0) after a passed check and 1 on cancel.
 * A failed check fetches a fresh image and shows the server's message, and showLoading disables
 * the confirm button while a request is running.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimation;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.RawResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    private TextView messageView;
    private EditText captchaInput;
    /**
     * Set from the last fetch that returned both an image and a cookie, then sent as the Cookie
     * header of the verification request. It stays null until such a fetch happens.
     */
    private String cookie;

    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.Builder()
                .setLayout(ResUtils.getLayoutId("m4399_pay_order_catpcha_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_normal")));
        // Cancel reports code 1 and then dismisses. Confirm does not dismiss, because
        // verifyCaptcha closes the dialog only after a passed check.
        actions.setNegativeButton(ResUtils.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCaptchaResult(1);
                        dismiss();
                    }
                })
                .setPositiveButton(ResUtils.stringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyCaptcha();
                    }
                });
    }

    /**
     * Receives 0 when the server accepted the typed code and 1 when the user pressed cancel.
     */
    protected abstract void onCaptchaResult(int code);

    @Override
    protected void setupViews() {
        messageView = (TextView) findViewById(ResUtils.viewId("m4399_pay_captcha_message"));
        captchaInput = (EditText) findViewById(ResUtils.viewId("m4399_pay_captcha_edt"));
        captchaInput.clearFocus();

        // The first image is fetched as soon as the views exist, and tapping the image fetches a
        // new one.
        requestCaptcha();
        setClickListener(ResUtils.viewId("m4399_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });
    }

    /**
     * Clears the old input and hides the message view before fetching. A failed fetch shows an
     * error but keeps the previous cookie. The time parameter adds the current milliseconds to
     * each request.
     */
    private void requestCaptcha() {
        captchaInput.setText("");
        findViewById(ResUtils.viewId("m4399_pay_captcha_message")).setVisibility(View.INVISIBLE);
        showLoading(true);
        messageView.setText(ResUtils.stringId("m4399_pay_captcha_msg_requesting"));

        Map<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpRequest.create()
                .url("https://pay.example/sdk_pay_notify.php")
                .params(params)
                .send(new ResultCallback<RawResponse>() {
                    @Override
                    public void onResult(OperationResult<RawResponse> result) {
                        if (result.isSuccess()) {
                            CaptchaResult captchaResult = new CaptchaResult(result.getData());
                            // The result is valid only if the bytes decoded into a bitmap and a
                            // non-empty Set-Cookie header came back.
                            if (captchaResult.isValid()) {
                                ImageView captchaIv = (ImageView) findViewById(ResUtils.viewId("m4399_pay_captcha_iv"));
                                captchaIv.setImageBitmap(captchaResult.image);
                                cookie = captchaResult.cookie;
                            } else {
                                showErrorById(ResUtils.stringId("m4399_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showErrorById(ResUtils.stringId("m4399_pay_captcha_msg_request_failed"));
                        }
                        // Runs in every branch, so the confirm button is enabled again whether the
                        // fetch worked or not.
                        showLoading(false);
                    }
                });
    }

    private void verifyCaptcha() {
        CharSequence captcha = ((TextView) findViewById(ResUtils.viewId("m4399_pay_captcha_edt"))).getText();
        // Codes shorter than four characters are rejected here without any request. For example,
        // "abc" shows the length error at once.
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            showErrorById(ResUtils.stringId("m4399_pay_captcha_error_length"));
            return;
        }

        messageView.setText(ResUtils.stringId("m4399_pay_captcha_msg_validating"));
        showLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(captcha));
        AccountData account = SdkContext.getInstance().getAccount();
        params.put("uid", account.uid);
        params.put("token", account.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        HttpRequest.create()
                .url("https://pay.example/sdk_pay_notify.php")
                .params(params)
                .header("Cookie", cookie)
                .send(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(OperationResult<JsonResult> result) {
                        // A failed request is treated as an empty object, so "stat" falls back to
                        // "error" and the network error text is shown.
                        JSONObject data = result.isSuccess() ? result.getData().getData() : new JSONObject();
                        if ("success".equals(data.optString("stat", "error"))) {
                            onCaptchaResult(0);
                            dismiss();
                        } else {
                            // The new captcha is requested before the message is set.
                            // requestCaptcha hides the message view and showMessage makes it
                            // visible again; in the reverse order the error would be hidden
                            // straight away.
                            requestCaptcha();
                            String error = data.optString("msg", ResUtils.getString(ResUtils.stringId("m4399_pay_captcha_error_network")));
                            showMessage(error);
                        }
                        showLoading(false);
                    }
                });
    }

    private void showErrorById(int messageId) {
        showMessage(ResUtils.getString(messageId));
    }

    /**
     * Also empties the input field, so after any error the user types the code again.
     */
    private void showMessage(String errorMessage) {
        TextView msg = (TextView) findViewById(ResUtils.viewId("m4399_pay_captcha_message"));
        msg.setVisibility(View.VISIBLE);
        msg.setText(errorMessage);
        ((TextView) findViewById(ResUtils.viewId("m4399_pay_captcha_edt"))).setText("");
    }

    /**
     * While loading, the positive button is disabled and the refresh icon animates. When loading
     * ends, the icon's drawable is cleared and the icon is disabled.
     */
    private void showLoading(boolean start) {
        setViewEnabled(ResUtils.viewId("m4399_id_tv_positive"), !start);

        ImageView refresh = (ImageView) findViewById(ResUtils.viewId("m4399_pay_refresh_refresh"));
        if (start) {
            ProgressAnimation.start(refresh);
            setViewEnabled(ResUtils.viewId("m4399_pay_refresh_refresh"), true);
        } else {
            setViewEnabled(ResUtils.viewId("m4399_pay_refresh_refresh"), false);
            refresh.setImageDrawable(null);
        }
    }

    /**
     * Parsed form of one captcha fetch: the decoded image and the session cookie that belongs to
     * it.
     */
    static class CaptchaResult {
        Bitmap image;
        String cookie;

        public CaptchaResult(RawResponse response) {
            byte[] data = response.getBody();
            // BitmapFactory returns null for bytes that are not an image, which isValid then
            // rejects.
            image = BitmapFactory.decodeByteArray(data, 0, data.length);

            cookie = response.getHeaders().get("Set-Cookie");
        }

        boolean isValid() {
            return image != null && !TextUtils.isEmpty(cookie);
        }
    }
}
