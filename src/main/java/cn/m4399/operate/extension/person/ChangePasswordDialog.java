/*
 * Fetches the change-password page URL and shows it in an HTML dialog with a title bar, then
 * installs ChangePwdWebViewClient to watch the page's loads. open() is the only way to create the
 * dialog: UrlHelper.fetch resolves the URL, and a successful fetch builds and shows the window. A
 * failed fetch only shows a no-network toast. Unlike the bind-phone dialog there is no result
 * callback; a successful change is handled by ChangePwdUrlInterceptor, which asks for confirmation
 * and then logs out.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The change-password entry, which is just a html window.
 *
 */
class ChangePasswordDialog extends BaseHtmlCloseDialog {
    private static final String CHANGE_PASSWORD_TYPE = "CHANGE_PASSWORD";

    /**
     * Private so the dialog only exists with a URL that UrlHelper has already resolved through
     * open().
     */
    private ChangePasswordDialog(@NonNull Activity activity, String url) {
        super(activity, false, url, 0,
                new AbsDialog.Builder()
                        .setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html")));
    }

    static void open(final Activity activity) {
        UrlHelper.fetch(activity, CHANGE_PASSWORD_TYPE, new ResultCallback<String>() {
            @Override
            public void onResult(OperationResult<String> result) {
                // The data is the URL chosen by UrlHelper; any failure falls through to the toast.
                if (result.isSuccess())
                    new ChangePasswordDialog(activity, result.getData()).show();
                else
                    ToastUtils.show(ResUtils.getStringId("m4399_ope_provider_no_network"));
            }
        });
    }

    /**
     * The return arrow dismisses only this window, while the tool button calls the base class's
     * onRootClicked().
     */
    private void initButtons() {
        new NavigationBar(findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")))
                .setTitle(ResUtils.getStringId("m4399_ope_uc_action_change_pwd"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                })
                .addToolButton(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRootClicked();
                    }
                });
    }

    @Override
    protected void initContentView() {
        // The base setup comes first, then the navigation bar is wired, and the change-password
        // client is installed last so it replaces the client on webView.
        super.initContentView();

        initButtons();
        webView.setWebViewClient(new ChangePwdWebViewClient(this, getContext(), webView));
    }
}
