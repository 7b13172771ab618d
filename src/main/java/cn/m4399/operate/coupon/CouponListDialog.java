/*
 * Shows the coupon list page in an HTML dialog built from the general HTML layout, with a titled
 * navigation bar above it.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.extension.index.BaseHtmlCloseDialog;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The player's coupon list: the coupon page of the SDK config in an HTML panel.
 */
public class CouponListDialog extends BaseHtmlCloseDialog {

    public CouponListDialog(Activity activity, String url) {
        super(activity, false, url, 0, new AbsDialog.Builder().setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html")));
    }

    @Override
    protected void initContentView() {
        // The base sets up the layout first, so the container looked up below already exists when
        // the navigation bar is built.
        super.initContentView();
        new NavigationBar(findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")))
                .setTitle(ResUtils.getString("m4399_ope_coupon_list_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bar's return button acts like the back key.
                        onBackPressed();
                    }
                });
    }
}
