package cn.m4399.operate.anti;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.HtmlFullScreenFragment;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJavascriptBridge(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private class BBSJsInterface {
        @JavascriptInterface
        public String getUser() {
            String jsonString = "";
            final AccountData user = SdkContext.get().getAccount();
            try {
                jsonString = new JSONStringer()
                        .object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(SdkContext.get().getClientInfo().clientId)
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonString;
        }
    }
}
