/*
 * Dialog that hosts the violation-report web page. It exposes itself to the page under two
 * JavaScript names: arg() returns a JSON object with the game key, the user's state and every
 * caller-supplied parameter, and onCommitSuccess closes the dialogs once a report is submitted.
 * The navigation bar's back arrow calls onBackPressed, its service button opens the
 * customer-service page in OperateActivity, and its to-game button sends the close broadcast just
 * as a click on the root layout does.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 举报违规
 */
public class ReportViolationDialog extends BaseHtmlCloseDialog {
    private final Map<String, String> params;
    private final String title;

    public ReportViolationDialog(@NonNull Activity activity,
                                 Map<String, String> params,
                                 String title,
                                 String url) {
        // Passing false for cancelOnTouchOutside; the general HTML layout supplies the container
        // that the navigation bar is bound to below.
        super(activity, false, url, 0, new AbsDialog.Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_uc_general_html")));
        this.params = params;
        this.title = title;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // The same object is registered under both names, so a page calling either name reaches
        // this dialog's arg and onCommitSuccess methods.
        addJavascriptInterface(this, "reportViolationNatives");
        addJavascriptInterface(this, "CommitComplaintsSuccess");

        new NavigationBar(findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                })
                .setTitle(title)
                .addToolButtons(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolButton(ResUtils.getIdId("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String customerUrl = SdkContext.getInstance().getConfig().customerUrl;
                                        HtmlFragment.FragmentBuilder builder = HtmlFullScreenFragment54.newBuilder();
                                        // The fragment class depends on whether the configured
                                        // customer-service address contains the SDK's own API
                                        // base: such addresses open CustomerServiceFragment, any
                                        // other opens CustomerServiceFragment54.
                                        Class cls = customerUrl.contains("https://m.operate-api.example/openapiv2/") ? CustomerServiceFragment.class : CustomerServiceFragment54.class;
                                        builder.fragment(cls)
                                                .title(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                                                .url(customerUrl)
                                                .launch(getOwnerActivity(), OperateActivity.class);
                                    }
                                }),
                        new NavigationBar.ToolButton(ResUtils.getIdId("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onRootClicked();
                                    }
                                }));
    }

    @Keep
    @JavascriptInterface
    public String arg() {
        try {
            JSONStringer stringer = new JSONStringer().object();

            // The game key and state are written first, then the caller's parameters; with params
            // {scene=chat} the page receives an object with game_key, state and scene.
            stringer.key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey());
            stringer.key("state").value(SdkContext.getInstance().getUser().state);
            // 添加外部参数
            if (params != null) {
                for (String key : params.keySet()) {
                    stringer.key(key).value(params.get(key));
                }
            }
            stringer.endObject();
            return stringer.toString();
        } catch (JSONException e) {
            // A JSON error returns an empty string instead of a partial object, so the page gets
            // either the complete arguments or nothing.
            return "";
        }
    }

    @Keep
    @JavascriptInterface
    public void onCommitSuccess() {
        // Closing goes through the broadcast, which dismisses this dialog and any other dialog on
        // the activity that listens for it.
        onRootClicked();
    }
}
