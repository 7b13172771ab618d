/*
 * Sends a phone number and SMS code to the validation endpoint and reports the outcome to a
 * SmsVerifyView. verifySmsCode shows loading, builds the request from the device id, the phone
 * passed through PhoneCipher.encrypt and the code, and sends it. A 200 response gives the view a
 * CaptchaResult of the plain phone, the code and type "1". Any other code passes the server
 * message to onError, and loading is hidden after either branch.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PhoneCipher;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Impl the sms number verifying logic.
 */
class PhoneValidator {
    private static final String VALIDATE_URL =
            "https://api.example/openapiv2/oauth-doPhoneValidate.html";
    /**
     * The type value placed in every CaptchaResult this validator builds.
     */
    private static final String TYPE_PHONE = "1";

    private final SmsVerifyView presenterView;

    PhoneValidator(SmsVerifyView view) {
        this.presenterView = view;
    }

    void verifySmsCode(final String smsCode, final String phone) {
        presenterView.showLoading();
        final HttpRequest request = HttpRequest.create()
                .url(VALIDATE_URL)
                .param("device", SdkContext.get().getDevice())
                .param("phone", PhoneCipher.encrypt("TiXOU", phone))
                .param("sms_code", smsCode);
        ResultCallback<JsonResult> callback = new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> res) {
                // Only code 200 counts as verified; every other code, including other 2xx codes,
                // goes to onError.
                if (res.getCode() == 200) {
                    presenterView.onVerified(new CaptchaResult()
                            .put("phone", phone)
                            .put("sms_code", smsCode)
                            .put("type", TYPE_PHONE));
                } else {
                    presenterView.onError(res.getMessage());
                }
                // Runs after the success or error call, so the view may already have closed its
                // loading indicator; SmsVerifyDialog's hideLoading checks isShowing first.
                presenterView.hideLoading();
            }
        };
        request.send(JsonResult.class, callback);
    }

    /**
     * Calls arrive in this order: showLoading, then exactly one of onVerified or onError, then
     * hideLoading.
     */
    public interface SmsVerifyView {
        void onVerified(CaptchaResult captchaData);

        void onError(String message);

        void showLoading();

        void hideLoading();
    }
}
