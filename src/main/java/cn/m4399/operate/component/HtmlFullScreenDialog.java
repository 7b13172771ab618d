/*
 * Shows a web page in a full-screen, cancelable dialog. Optionally, it forces the owner activity's
 * orientation while the dialog is up. The first constructor reads "&tool" and "&land" markers from
 * the URL and strips them before the page loads. onCreate then requests portrait or landscape on a
 * live owner, and onDetachedFromWindow restores the orientation from the operate config. The
 * second constructor passes everything through unchanged and sets no orientation flags.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import cn.m4399.operate.ActivityUtil;
import cn.m4399.operate.support.app.DisplayCutoutHelper;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public class HtmlFullScreenDialog extends HtmlDialog {
    private boolean toolMode;
    private boolean landscape;

    public HtmlFullScreenDialog(@NonNull Activity owner, String url, AbsDialog.Builder builder) {
        // Every "&tool" and "&land" is removed before the page sees the URL, while the flags below
        // read the original. For "page?a=1&tool&land" the page loads "page?a=1" with tool mode and
        // landscape both on.
        super(owner,
                url.replace("&tool", "")
                        .replace("&land", ""),
                0,
                builder.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setLayout(ResUtils.getLayoutId("m4399_ope_support_fragment_html"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable(true));
        toolMode = url.contains("&tool");
        landscape = url.contains("&land");
        // Stored so onCreate and onDetachedFromWindow can reach the activity through
        // getOwnerActivity.
        setOwnerActivity(owner);
    }

    public HtmlFullScreenDialog(Activity owner, String url, int flags, AbsDialog.Builder builder) {
        super(owner, url, flags, builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Activity owner = getOwnerActivity();
        // The orientation is only changed in tool mode and while the owner is still alive.
        // Portrait additionally applies display-cutout mode to this dialog.
        if (ActivityUtils.isAlive(owner) && toolMode) {
            if (landscape) {
                owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                DisplayCutoutHelper.applyCutoutMode(this);
            }
        }
        // Orientation and cutout mode are set before the parent's onCreate builds the dialog
        // content.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetachedFromWindow() {
        if (getOwnerActivity() != null) {
            // The configured orientation is restored on every detach, even when tool mode never
            // changed it.
            getOwnerActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Applied after the parent has built its views.
        ActivityUtil.fullScreenDialog(this);
    }
}
