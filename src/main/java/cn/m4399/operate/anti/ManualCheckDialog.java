/*
 * Shows a prompt that ignores outside taps, built from a DualPopupEntity, with a close button, an
 * account-switch entry and links to a review page, a foreign-entry page and a link page. The
 * constructor stores the entity. onCreate then looks up the views, fillViews sets text and
 * visibility from the entity, bindListeners attaches handlers, and the dim amount is applied last.
 * Close and account taps go to listeners passed in through the chained setters, so those setters
 * must run before onCreate. The three page links are handled in onClick, each opening a portrait
 * full-screen web page in OperateActivity, and dismissal takes effect 800 ms after it is
 * requested.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ActionTip;
import cn.m4399.operate.AccountData;
import cn.m4399.operate.DualPopupEntity;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The dialog is both the click listener for plain views and a ResultCallback of String, whose
 * onResult passes the string to UrlActions.handleUrl.
 */
class ManualCheckDialog extends CloseDialog implements View.OnClickListener,
        ResultCallback<String> {

    /**
     * Supplies every text, URL, visibility flag and the dim amount. Its nested entries are read
     * without null checks, so each must be present.
     */
    private final DualPopupEntity data;
    /**
     * Read only when bindListeners runs in onCreate, so setting it after the dialog is created
     * does not reach the close button.
     */
    private View.OnClickListener closeListener;
    /**
     * Like closeListener, this is bound once in onCreate, so it must be set before the dialog is
     * created.
     */
    private View.OnClickListener accountListener;
    /**
     * Read on every touch, so it can be set or replaced at any time. Null means touches are not
     * forwarded.
     */
    private TouchListener touchListener;

    ManualCheckDialog(Activity activity, DualPopupEntity data) {
        super(activity, new AbsDialog.Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_auth_manual_check_dialog"))
                .width(ResUtils.getDimenId("m4399_ope_aga_guest_auth_w")));

        // onClick and onResult start pages from the owner activity, so it must be set before
        // either can run.
        setOwnerActivity(activity);
        this.data = data;
    }

    /**
     * Several container visibilities are computed from the visibility the child views have after
     * their setText calls. Those setText calls must therefore come first, or the containers would
     * follow stale state.
     */
    private void fillViews(ImageView closeImg, LinearLayout accountEntryLayout,
                           TextView accountEntryText, AlignTextView titleView,
                           AlignTextView warnTip, AlignTextView tip, TextView reviewTextView,
                           AlignTextView taiwanTextView, AlignTextView linkTextView,
                           AlignTextView destroyTextView) {
        // update close button
        closeImg.setVisibility(TextUtils.isEmpty(data.close.url) ? View.GONE : View.VISIBLE);

        // Switch account text.
        DualPopupEntity.AccountEntry accountTip = data.accountEntry;
        // INVISIBLE rather than GONE keeps the entry's space in the layout while it is hidden.
        accountEntryLayout.setVisibility(accountTip.visible ? View.VISIBLE : View.INVISIBLE);
        accountEntryText.setText(accountTip.text);

        // update title
        titleView.setText(data.title, ResUtils.getColorId("m4399_ope_color_333333"), 3, 15);
        ImageView warnIcon = findViewById(ResUtils.getIdId("m4399_ope_id_iv_warn_tip"));

        // warn tips
        warnTip.setText(data.warnText, ResUtils.getColorId("m4399_ope_color_ff5b45"), 2, 12);
        // Only a warnIconType of 1 shows the icon; any other value hides it.
        warnIcon.setVisibility(data.warnIconType == 1 ? View.VISIBLE : View.GONE);
        View warnTipLayout = findViewById(ResUtils.getIdId("m4399_ope_id_ll_warn_tip"));
        // The warning row shows if either the icon or the warning text ended up visible. For
        // example, icon type 0 with visible warning text still shows the row.
        warnTipLayout.setVisibility(warnIcon.getVisibility() == View.VISIBLE
                || warnTip.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // tips
        tip.setText(data.tipText, ResUtils.getColorId("m4399_ope_color_bbbbbb"), 2, 13);

        // foreign entry and link entry
        taiwanTextView.setText(data.foreignEntry.text,
                ResUtils.getColorId("m4399_ope_color_primary"), 2, 13);
        linkTextView.setText(data.linkEntry.text,
                ResUtils.getColorId("m4399_ope_color_primary"), 2, 13);
        // separator line, shown only when both entries are visible
        View line = findViewById(ResUtils.getIdId("m4399_ope_id_view_line"));
        // The divider needs both entries visible, while linkLayout below needs only one, so a
        // single visible entry is shown without a divider.
        line.setVisibility(taiwanTextView.getVisibility() == View.VISIBLE
                && linkTextView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        View linkLayout = findViewById(ResUtils.getIdId("m4399_ope_id_ll_link"));
        linkLayout.setVisibility(taiwanTextView.getVisibility() == View.VISIBLE
                || linkTextView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // review text, hidden if empty
        setTextOrHide(reviewTextView, data.reviewEntry.text);

        // destroy tips
        destroyTextView.setText(data.destroyEntry.text,
                ResUtils.getColorId("m4399_ope_color_bbbbbb"), 2, 11);
    }

    /**
     * Null or empty content hides the view with GONE. Otherwise the view is made visible again, so
     * repeated calls can switch it either way.
     */
    private void setTextOrHide(TextView textView, String content) {
        if (TextUtils.isEmpty(content)) {
            textView.setVisibility(View.GONE);
            return;
        }

        textView.setVisibility(View.VISIBLE);
        textView.setText(content);
    }

    /**
     * The destroy text gets only label-click handling and the review text only a whole-view click.
     * onClick tells the clicked views apart by id.
     */
    private void bindListeners(ImageView closeImg, LinearLayout accountEntryLayout,
                               AlignTextView titleView, AlignTextView warnTipTextView,
                               AlignTextView tipTextView, TextView reviewTextView,
                               AlignTextView toUserCenter, AlignTextView taiwanTextView,
                               AlignTextView destroyPinTxtView) {
        // If setCloseListener was never called, null is set here and the close button does
        // nothing.
        closeImg.setOnClickListener(closeListener);
        accountEntryLayout.setOnClickListener(accountListener);
        toUserCenter.setOnClickListener(this);
        reviewTextView.setOnClickListener(this);
        taiwanTextView.setOnClickListener(this);

        titleView.setOnALabelClick(this);
        warnTipTextView.setOnALabelClick(this);
        tipTextView.setOnALabelClick(this);
        toUserCenter.setOnALabelClick(this);
        taiwanTextView.setOnALabelClick(this);
        destroyPinTxtView.setOnALabelClick(this);
    }

    /**
     * Rewrites the window's layout attributes, so the window must already exist, as it does inside
     * onCreate.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = amount;
        window.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside the dialog do not cancel it, but they still reach onTouchEvent.
        setCanceledOnTouchOutside(false);

        ImageView buttonClose = findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));

        LinearLayout accountEntryLayout = findViewById(
                ResUtils.getIdId("m4399_ope_id_ll_account"));
        TextView accountEntryText = findViewById(ResUtils.getIdId("m4399_ope_id_tv_account"));

        AlignTextView textViewTitle = findViewById(
                ResUtils.getIdId("m4399_ope_id_atv_title"));
        AlignTextView atvWarnTip = findViewById(ResUtils.getIdId("m4399_ope_id_atv_warn_tip"));
        AlignTextView atvTip = findViewById(ResUtils.getIdId("m4399_ope_id_atv_tip"));
        AlignTextView textViewTaiwanAuth = findViewById(
                ResUtils.getIdId("m4399_ope_id_atv_foreign"));

        AlignTextView toUserCenter = findViewById(ResUtils.getIdId("m4399_ope_id_atv_link"));
        TextView textViewReviewAuthText = findViewById(
                ResUtils.getIdId("m4399_ope_id_tv_review"));
        AlignTextView atvLatestAuthPin = findViewById(
                ResUtils.getIdId("m4399_ope_id_atv_destroy"));

        fillViews(buttonClose, accountEntryLayout, accountEntryText, textViewTitle,
                atvWarnTip, atvTip, textViewReviewAuthText, textViewTaiwanAuth,
                toUserCenter, atvLatestAuthPin);

        bindListeners(buttonClose, accountEntryLayout, textViewTitle, atvWarnTip, atvTip,
                textViewReviewAuthText, toUserCenter, textViewTaiwanAuth, atvLatestAuthPin);
        // The dim level comes from the entity and is applied after all content and listeners are
        // in place.
        setDimAmount(data.dimAmount);
    }

    @Override
    public void onClick(View v) {
        // The review and foreign links build their URL by formatting the entry's template with
        // uid, access token and game key, in that order. The template's placeholders must match
        // that order and count; for example, a template with three %s receives the three values
        // left to right.
        if (v.getId() == ResUtils.getIdId("m4399_ope_id_tv_review")) {
            AccountData account = SdkContext.instance().getAccount();
            String url = String.format(data.reviewEntry.url, account.uid, account.accessToken,
                    OperateCenter.getInstance().getConfig().getGameKey());
            // Opens the formatted URL in a portrait full-screen ForeignFragment, hosted by
            // OperateActivity and started from the owner activity.
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(ForeignFragment.class)
                    .orientation(Configuration.ORIENTATION_PORTRAIT)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);

        } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_atv_foreign")) {
            AccountData account = SdkContext.instance().getAccount();
            String url = String.format(data.foreignEntry.url, account.uid, account.accessToken,
                    OperateCenter.getInstance().getConfig().getGameKey());
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(ForeignFragment.class)
                    .orientation(Configuration.ORIENTATION_PORTRAIT)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);

        } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_atv_link")) {
            // A null URL fails the null check and is passed on unchanged. So is any URL outside
            // the feedback path.
            ActionTip actionTip = data.linkEntry;
            // Only links to the feedback page's host and path get udid, uid and accessToken. They
            // are joined with "&", so such URLs are expected to carry a query already.
            String url = actionTip.url != null && actionTip.url.matches("https?://my\\.sdk-portal\\.example/feedback/.*")
                    ? actionTip.url + "&udid=" + SdkContext.instance().getUdid() +
                    "&uid=" + SdkContext.instance().getAccount().uid + "&accessToken=" +
                    SdkContext.instance().getAccount().accessToken : actionTip.url;

            // Unlike the other two links, this one opens in UCFragment.
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(UCFragment.class)
                    .orientation(Configuration.ORIENTATION_PORTRAIT)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    public void dismiss() {
        // The real dismissal runs 800 ms later through a Handler bound to the calling thread's
        // Looper. dismiss must therefore be called on a thread that has a Looper, and the dialog
        // stays on screen in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ManualCheckDialog.super.dismiss();
            }
        }, 800L);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN is forwarded, once per gesture, and only when a listener is set. The
        // event still goes on to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each setter returns this, so the caller can chain configuration before showing the dialog.
     */
    ManualCheckDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    ManualCheckDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    ManualCheckDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    @Override
    public void onResult(OperationResult<String> result) {
        // Needs the owner activity set in the constructor; the dialog itself is passed along with
        // the result's string.
        UrlActions.handleUrl(getOwnerActivity(), this, result.getData());
    }
}
