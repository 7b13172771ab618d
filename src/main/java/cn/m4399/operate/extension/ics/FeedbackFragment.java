/*
 * Full-screen HTML page for submitting feedback, opened by the customer-service bridge. After the
 * base view is created it registers a bridge object under the name CommitComplaintsSuccess whose
 * commit callback dismisses the page, then sets up the navigation bar: the back arrow goes back,
 * the service button dismisses this page, and the to-game button closes the user-center screens
 * and finishes the host activity.
 */
package cn.m4399.operate.extension.ics;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.UserCenterUtils;
import cn.m4399.operate.support.app.NavigationBar;

public class FeedbackFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler's listener dismisses this page when the web page reports a successful
        // commit.
        final ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        webView.addJavascriptBridge(jsHandler, "CommitComplaintsSuccess");
        jsHandler.setListener(new ComplaintsJSHandler.OnCommitListener() {
            @Override
            public void onCommitSuccess() {
                dismiss();
            }
        });

        // The title comes from the fragment's arguments, which showFeedbackFullScreenDialog fills
        // from the server response.
        new NavigationBar(findView(ResUtils.getIdId("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBack();
                    }
                })
                .setTitle(getTitle())
                .addToolButtons(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolButton(ResUtils.getIdId("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                }),
                        new NavigationBar.ToolButton(ResUtils.getIdId("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FragmentActivity activity = getActivity();
                                        // getActivity can return null once the fragment is
                                        // detached, so the close broadcast and finish happen only
                                        // for a live activity.
                                        if (ActivityUtils.isAlive(activity)) {
                                            UserCenterUtils.sendCloseBroadcast(activity);
                                            activity.finish();
                                        }
                                    }
                                }));
    }
}
