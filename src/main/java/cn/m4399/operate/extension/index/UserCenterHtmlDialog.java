/*
 * Shows one secondary web page from the user center in a dialog with a navigation bar that carries
 * the page title, a return action and a tool button. The title also changes its behavior: when it
 * matches the localized information-center string, the container is drawn with a software layer
 * and no URL interceptor is installed. For any other title, when the game-box router is installed,
 * a game page link whose last path segment is a positive number opens in the game box instead.
 * dismiss also destroys the embedded native web view if the layout contains one.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    private final String title;

    public UserCenterHtmlDialog(@NonNull Activity activity, String title, String url) {
        super(activity, false, url, 0, new AbsDialog.Builder().setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html")));
        this.title = title;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        View container = findViewById(ResUtils.getIdId("m4399_ope_id_ll_container"));
        // The title is compared with the localized resource string, so the match depends on the
        // current locale's text.
        if (title.equals(ResUtils.getStringById(ResUtils.getStringId("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        new NavigationBar(container)
                .setTitle(title)
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The return button behaves like the system back key, and the tool button
                        // triggers the root-click handling.
                        UserCenterHtmlDialog.this.onBackPressed();
                    }
                }).addToolButton(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootClicked();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The web view is looked up after super.dismiss and destroyed only when the layout
        // contains it; the null check covers layouts without that view.
        WebView nativeWebView = jsBridge.findViewById(ResUtils.getIdId("m4399_native_webview"));
        if (nativeWebView != null) {
            nativeWebView.destroy();
        }
    }

    @Override
    protected UrlInterceptor[] getInterceptors() {
        // Returns null, meaning no interceptors, for the information-center title or when the
        // router action is absent.
        if (!(title.equals(ResUtils.getStringById(ResUtils.getStringId("m4399_ope_uc_information_center"))))
                && GameBoxLauncher.isPackageInstalled("com.m4399.gamecenter.action.ROUTER")) {
            return new UrlInterceptor[]{new UrlInterceptor() {
                @Override
                public boolean shouldIntercept(String url) {
                    // A URL matches when it contains the game mobile path and its last segment,
                    // with ".html" removed, is all digits and greater than zero. For example, a
                    // last segment of 123.html gives 123 and matches, while 0.html does not. The
                    // digit check runs before parseInt, so a non-numeric segment ends the test
                    // first.
                    return ActivityUtils.isGameBoxInstalled()
                            && TextUtils.indexOf(url, "http://a.4399.cn/mobile") != -1
                            && TextUtils.isDigitsOnly(Uri.parse(url).getLastPathSegment().replace(".html", ""))
                            && Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", "")) > 0;
                }

                @Override
                public boolean interceptLoad(WebView view, String url) {
                    // Re-derives the same id that shouldIntercept checked and opens that game's
                    // detail through the game-box intent.
                    int packageId = Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", ""));
                    new GameBoxLauncher().forGameDetail(packageId).startGameBoxIntent(getOwnerActivity());
                    return false;
                }
            }};
        }
        return null;
    }
}
