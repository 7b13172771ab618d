/*
 * Shows the complaint-submission web page full screen and wires it to native actions. A JavaScript
 * bridge lets the page report a successful submission, which closes the fragment. A navigation bar
 * adds three actions: the return arrow steps back through goBack, a service button opens the
 * customer-service page, and a back-to-game button closes the fragment. The service page's
 * fragment class is chosen from the configured customer URL at click time.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

public class FeedbackFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs first so the parent's page setup and full-screen switch are in place before the
        // bridge and navigation bar are attached.
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler complaintsHandler = new ComplaintsJSHandler();
        // The page calls this handler under the name "CommitComplaintsSuccess". The listener is
        // attached to the same instance right after, so a success reported by the page closes this
        // fragment.
        webView.addJsInterface(complaintsHandler, "CommitComplaintsSuccess");
        complaintsHandler.setListener(new ComplaintsJSHandler.OnCommitListener() {
            @Override
            public void onCommitSuccess() {
                FeedbackFragment.this.close();
            }
        });

        // Wraps the layout's m4399_navigation_bar view; setReturnListener and setTitle chain, so
        // the tool buttons are added to the same bar.
        NavigationBar nav = new NavigationBar(findView(ResUtils.getIdId("m4399_navigation_bar")));
        nav.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackFragment.this.goBack();
            }
        }).setTitle(getPageTitle())
                .addToolButtons(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolButton(ResUtils.getIdId("m4399_ope_id_iv_service"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The URL is read from the current config on each click rather
                                // than captured when the view was created.
                                String url = SdkContext.getInstance().getConfig().customerUrl;
                                // This builder comes from HtmlFullScreenFragment54, whose start()
                                // may reroute entries containing "sdk_54kf" to a different
                                // fragment or link.
                                HtmlFragment.FragmentBuilder builder = HtmlFullScreenFragment54.newBuilder();
                                Class fragmentClass;
                                // A URL under the openapiv2 path keeps the older
                                // CustomerServiceFragment; every other URL uses
                                // CustomerServiceFragment54.
                                if (url.contains("https://m.sdkapi.example/openapiv2/")) {
                                    // openapiv2 地址使用原客服界面
                                    fragmentClass = CustomerServiceFragment.class;
                                } else {
                                    fragmentClass = CustomerServiceFragment54.class;
                                }
                                builder.setFragmentClass(fragmentClass)
                                        .setTitle(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                                        .setUrl(url)
                                        .start(getActivity(), OperateActivity.class);
                            }
                        }),
                        new NavigationBar.ToolButton(ResUtils.getIdId("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Leaves the feedback page directly, without stepping back through
                                // the web history as the return arrow does.
                                FeedbackFragment.this.close();
                            }
                        }));
    }
}
