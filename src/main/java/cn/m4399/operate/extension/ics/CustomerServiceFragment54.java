/*
 * Hosts another web customer-service page, exposing a "customerService" JavaScript object that
 * opens links in an outside app and adding the uid to the user agent. The page sits in the
 * activity's fragment container, so on every global layout the fragment resizes that container
 * itself. It shrinks the container to the visible area while the keyboard is up and restores it
 * afterwards, less the navigation bar when one is drawn. Back, from the navigation bar's return
 * button or onBackPressed, asks for confirmation first; confirming tells the page to close before
 * the fragment closes.
 */
package cn.m4399.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.ScreenUtils;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.app.DisplayCutoutHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;

public class CustomerServiceFragment54 extends HtmlFullScreenFragment {
    private View fragmentContainer;
    /**
     * Visible frame height at the last adjustment; lets repeated layout passes with an unchanged
     * height return early.
     */
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams containerParams;
    /**
     * Cached navigation bar height in pixels; -1 means it has not been measured yet.
     */
    private int navBarHeight = -1;

    @Override
    protected int layoutId() {
        return ResUtils.getLayoutId("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initView() {
        super.initView();
        webView.addJavascriptInterface(new CustomerServiceInterface(), "customerService");
        webView.appendUserAgent("Uid/" + SdkContext.instance().user().uid);

        NavigationBar navigationBar = new NavigationBar(findViewById(ResUtils.getIdId("m4399_navigation_bar")));
        navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setupLayoutListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation requested for this page; empty or "port" means portrait.
        String orientation = HtmlFullScreenFragment54.orientation;
        FragmentActivity activity = getActivity();

        // Lock to portrait when no other orientation is asked for.
        if (TextUtils.isEmpty(orientation) || "port".equals(orientation)) {
            if (activity == null) {
                return;
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DisplayCutoutHelper.applyCutoutMode(activity);
        }

        super.onCreate(savedInstanceState);
    }

    // 判断小键盘是否弹出
    private void adjustForKeyboard() {
        Rect r = new Rect();
        fragmentContainer.getWindowVisibleDisplayFrame(r);
        // Visible window height, e.g. top 0 and bottom 1200 give 1200.
        int screenHeight = r.bottom - r.top;
        if (screenHeight == lastVisibleHeight) {
            return;
        }

        View rootView = fragmentContainer.getRootView();
        int totalHeight = rootView.getHeight();
        int heightDiff = totalHeight - screenHeight;
        // A total of 2000 with 1200 visible gives a difference of 800, above 2000/4 = 500, so the
        // keyboard counts as shown and the container is set to 1200. With 1900 visible, the
        // difference of 100 counts as hidden.
        if (heightDiff > (totalHeight / 4)) {
            // Height shrinks by one fourth refers to that's keyboard is
            // showing, now adjust for it.
            containerParams.height = totalHeight - heightDiff;
        } else {// Keyboard hides.
            if (ActivityUtils.isAlive(getActivity())) {
                // The platform's navigationBarBackground view exists only when a navigation bar
                // background is drawn, and its height is subtracted in that case.
                if (getActivity().findViewById(android.R.id.navigationBarBackground) == null) {
                    // No navigation bar background view: use the full height.
                    containerParams.height = totalHeight;
                } else {
                    containerParams.height = totalHeight - getNavBarHeight();
                }

            }
        }

        // requestLayout starts another layout pass; storing lastVisibleHeight lets that pass
        // return at the first check instead of resizing again.
        fragmentContainer.requestLayout();
        lastVisibleHeight = screenHeight;
    }

    private int getNavBarHeight() {
        // Measured lazily on first use after each resume.
        if (navBarHeight == -1) {
            navBarHeight = ScreenUtils.getNavigationBarHeight(false, getContext());
        }
        return navBarHeight;
    }

    public void setupLayoutListener() {
        // Runs from initView; the container lives in the activity's layout, not in this fragment's
        // view.
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        fragmentContainer = getActivity().findViewById(ResUtils.getIdId("m4399_fragment_container"));
        if (fragmentContainer != null) {
            // The listener is added only when the container exists, and containerParams is set in
            // the same branch, so adjustForKeyboard runs only for a container that was found.
            fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            adjustForKeyboard();
                        }
                    });

            // Keep the layout params to adjust the height later
            containerParams = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
        }
    }

    @Override
    public void onResume() {
        // Forces the navigation bar height to be measured again after every resume.
        navBarHeight = -1;
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed (returns true); leaving happens only through the dialog's
        // confirm button.
        new ConfirmDialog(getActivity(), new AbsDialog.Builder()
                .positive(ResUtils.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The page is told to close through window.IM.SDKServer.closeByWindow
                        // before the fragment itself closes.
                        webView.evaluateJs("javascript:window.IM.SDKServer.closeByWindow()");
                        close();
                    }
                })
                .title(ResUtils.getStringId("m4399_ope_customer_54_return_title"))
                .negative(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })).show();
        return true;
    }

    /**
     * Js interface for onlines-customer service.
     */
    @Keep
    private class CustomerServiceInterface {
        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent t = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
