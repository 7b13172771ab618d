/*
 * Shows the phone-binding H5 page full screen and passes its outcome back to the SDK. The page is
 * locked to portrait on create. The fragment registers itself with page JavaScript as
 * "bindPhoneCallback". When the page calls onResult, the status and message are recorded and the
 * fragment closes. On destroy the recorded pair goes to the SDK-held phone-bind listener, and the
 * configured orientation is restored.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * 用于显示“绑定手机页”的 H5 Fragment。
 */
public class BindPhoneFragment extends HtmlFullScreenFragment {

    /**
     * Status code the URL request in BindPhoneHelper gets when the account already has a phone
     * bound.
     */
    static final int STATUS_ALREADY_BOUND = 201;

    //sdk 转发的手机绑定结果状态码
    static final int RESULT_FAILED = -1;
    static final int RESULT_BOUND = 1;

    /**
     * -2 differs from both RESULT_FAILED and RESULT_BOUND. It and the cancel message are what
     * onDestroy reports when the page never calls onResult.
     */
    private int resultCode = -2;

    private String resultMessage = ResUtils.getStringById(
            ResUtils.getStringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 绑定页固定竖屏
        if (getActivity() != null) {
            // Set before super.onCreate so the page is portrait from its first layout.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * 用来传递绑定结果，并恢复配置的屏幕方向
     */
    @Override
    public void onDestroy() {
        // 返回绑定手机回调
        SdkContext.getInstance().getPhoneBindListener()
                .onPhoneBindResult(resultCode, resultMessage);

        // The listener above runs on every destroy, including a plain back press, so exactly one
        // result is sent per fragment instance.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig()
                    .getOrientation());
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before super.onViewCreated so the interface exists before the page can call
        // window.bindPhoneCallback.onResult.
        webView.addJavascriptInterface(this, "bindPhoneCallback");
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void onResult(int statusCode, String msg) {
        // 返回绑定手机 SDK 回调
        this.resultCode = statusCode;
        this.resultMessage = msg;
        // Closing leads to onDestroy, which is where the stored code and message are delivered;
        // nothing is sent to the listener here.
        close();
    }

}
