/*
 * Fetches the bind-phone page URL from the server and shows it in an HTML dialog with a title bar,
 * then hands page loads to a web-view client that watches for the success redirect. open() is the
 * entry point: UrlHelper.fetch resolves the URL first, and only a successful fetch builds and
 * shows the dialog. The caller's callback is kept on the dialog so that BindPhoneUrlInterceptor
 * can report success through it before closing the window.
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
 * The bind-phone entry, which is just a html window.
 *
 */
class BindPhoneDialog extends BaseHtmlCloseDialog {
    private static final String BIND_PHONE_TYPE = "BIND_PHONE";
    /**
     * Read by BindPhoneUrlInterceptor through the client's dialog field after the page reports
     * success; it may be null, and the interceptor checks for that.
     */
    final ResultCallback<Void> callback;

    BindPhoneDialog(@NonNull Activity activity, String url, ResultCallback<Void> callback) {
        super(activity, false, url, 0,
                new AbsDialog.Builder().setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html")));
        this.callback = callback;
    }

    static void open(final Activity activity, final ResultCallback<Void> callback) {
        UrlHelper.fetch(activity, BIND_PHONE_TYPE, new ResultCallback<String>() {
            @Override
            public void onResult(OperationResult<String> result) {
                if (result.isSuccess()) {
                    new BindPhoneDialog(activity, result.getData(), callback).show();
                } else {
                    ToastUtils.show(ResUtils.getStringId("m4399_ope_provider_no_network"));
                }
            }
        });
    }

    /**
     * The return arrow only dismisses this window, while the single text tool button goes through
     * the base class's onRootClicked().
     */
    private void initButtons() {
        new NavigationBar(findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")))
                .setTitle(ResUtils.getStringId("m4399_ope_uc_action_bind_phone"))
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
        // The base setup runs first; initButtons() then looks up the navigation container, and the
        // bind-phone client is installed last so it is the one active on webView.
        super.initContentView();
        initButtons();
        webView.setWebViewClient(new BindPhoneWebViewClient(this, getContext(), webView));
    }
}
