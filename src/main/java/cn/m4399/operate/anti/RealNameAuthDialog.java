/*
 * Shows the forced real-name form: it lays out texts, links and two inputs from a PopupEntity, and
 * enables the commit button only while both inputs hold text. On commit it sends the name and ID
 * number to RealNameVerifier, then calls the finish callback on success or shows the error in the
 * warning row. The close, account-switch and finish hooks must be set before show, because
 * onCreate reads them once while binding views and listeners. Anchor links in the labels go
 * through onResult to UrlActions, the foreign and contact labels open full-screen web pages, and
 * dismiss is delayed by 800 ms.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActionTip;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PopupEntity;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.aga.anti.view.IdCardSerialEditText;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.TextWatcherAdapter;

/**
 * 防(严)沉迷强制实名认证弹窗。
 */
class RealNameAuthDialog extends CloseDialog
        implements View.OnClickListener, ResultCallback<String>, PromptDialog {
    /**
     * Parsed popup config; every label, link, visibility setting and the dim amount below come
     * from it.
     */
    private final PopupEntity authInfo;
    private ResultCallback<Void> finishCallback;
    /**
     * Snapshot of finishCallback != null taken in onCreate, so setting the callback after show
     * changes neither the account button nor the commit result.
     */
    private boolean hasFinishCallback;
    private View.OnClickListener closeListener;
    /**
     * Kept as a field so that a commit failure can reuse it to show the error message.
     */
    private AlignTextView warnTip;
    private ImageView warnIcon;
    private TextView commitButton;
    private IdCardNameEditText nameInput;
    private IdCardSerialEditText serialInput;
    private View.OnClickListener accountListener;
    private TouchListener touchListener;

    /**
     * Layout and width are fixed resources; only the content comes from info.
     */
    RealNameAuthDialog(final Activity activity, PopupEntity info) {
        super(activity, new AbsDialog.Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_auth_dialog"))
                .width(ResUtils.getDimenId("m4399_ope_aga_guest_auth_w")));
        setOwnerActivity(activity);
        this.authInfo = info;
    }

    /**
     * Relies on nameInput, serialInput and commitButton having already been found in onCreate;
     * warnIcon is assigned here.
     */
    private void bindViews(ImageView closeView, LinearLayout accountLayout,
                           TextView accountLabel, AlignTextView title, AlignTextView warnTip,
                           TextView nameTxt, TextView serialTxt, AlignTextView tip,
                           AlignTextView foreign, AlignTextView contact, AlignTextView destroy) {
        // The close icon is shown only when the close action has a non-empty url. The url itself
        // is not used here, since clicks go to closeListener.
        closeView.setVisibility(TextUtils.isEmpty(authInfo.close.url) ? View.GONE : View.VISIBLE);

        // Dialogs that have a finish callback use the finishAccount button config, and all others
        // use defaultAccount.
        PopupEntity.AccountButton accountButton =
                hasFinishCallback ? authInfo.finishAccount : authInfo.defaultAccount;
        // Uses INVISIBLE rather than GONE, so a hidden account button keeps its space in the
        // layout.
        accountLayout.setVisibility(accountButton.visible ? View.VISIBLE : View.INVISIBLE);
        accountLabel.setText(accountButton.text);

        // Title
        title.setContent(
                authInfo.title,
                ResUtils.getColorId("m4399_ope_color_333333"), 3f, 15);
        // Warn tip
        this.warnIcon = findViewById(ResUtils.getIdId("m4399_ope_id_iv_warn_tip"));
        warnTip.setContent(
                authInfo.warnTip,
                ResUtils.getColorId("m4399_ope_color_ff5b45"), 2f, 12);
        // The icon is shown only for warnIconType 1; any other value hides it.
        this.warnIcon.setVisibility(authInfo.warnIconType == 1 ? View.VISIBLE : View.GONE);
        // The warning row stays visible if either the icon or the text is visible, judged by
        // whatever visibility setContent left on warnTip.
        findViewById(ResUtils.getIdId("m4399_ope_id_ll_warn_tip")).setVisibility(
                this.warnIcon.getVisibility() == View.VISIBLE ||
                        warnTip.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // Input labels and hints
        setTextOrHide(nameTxt, authInfo.nameLabel);
        setTextOrHide(serialTxt, authInfo.serialLabel);
        // Each input follows its label, so an empty label hides the whole field.
        nameInput.setVisibility(nameTxt.getVisibility());
        serialInput.setVisibility(serialTxt.getVisibility());

        nameInput.setHint(authInfo.nameHint);
        serialInput.setHint(authInfo.serialHint);

        // Constraint
        nameInput.setConstraintLength(authInfo.nameLength);
        serialInput.setConstraintLength(authInfo.serialLength);

        // Tip
        tip.setContent(
                authInfo.tip,
                ResUtils.getColorId("m4399_ope_color_bbbbbb"), 2f, 13);

        // Foreign and contact
        foreign.setContent(
                authInfo.foreign.text,
                ResUtils.getColorId("m4399_ope_color_primary"), 2f, 13);
        contact.setContent(
                authInfo.contact.text,
                ResUtils.getColorId("m4399_ope_color_primary"), 2f, 13);
        // The divider appears only when both links are visible, while the link row appears when at
        // least one of them is.
        findViewById(ResUtils.getIdId("m4399_ope_id_view_line")).setVisibility(
                foreign.getVisibility() == View.VISIBLE &&
                        contact.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.getIdId("m4399_ope_id_ll_link")).setVisibility(
                foreign.getVisibility() == View.VISIBLE ||
                        contact.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // Commit button
        setTextOrHide(commitButton, authInfo.commit.text);
        destroy.setContent(authInfo.destroy.text,
                ResUtils.getColorId("m4399_ope_color_bbbbbb"), 2f, 11);
    }

    /**
     * A null or empty value hides the view. Otherwise the view is made visible with the value, so
     * a view hidden earlier becomes visible again.
     */
    private void setTextOrHide(TextView txt, String value) {
        if (TextUtils.isEmpty(value)) {
            txt.setVisibility(View.GONE);
        } else {
            txt.setVisibility(View.VISIBLE);
            txt.setText(value);
        }
    }

    private void bindListeners(ImageView closeView,
                               LinearLayout accountLayout,
                               AlignTextView title,
                               AlignTextView warnTip,
                               AlignTextView tip,
                               AlignTextView contact,
                               AlignTextView foreign,
                               AlignTextView destroy) {
        // A null listener leaves the view with no click handler, so setCloseListener and
        // setAccountListener must be called before show.
        closeView.setOnClickListener(this.closeListener);
        accountLayout.setOnClickListener(this.accountListener);
        // One watcher serves both inputs and enables the commit button only while both hold text.
        // Before the first edit, the button keeps the enabled state given by the layout.
        TextWatcherAdapter checkWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText()) &&
                        !TextUtils.isEmpty(serialInput.getText()));
            }
        };
        nameInput.addTextChangedListener(checkWatcher);
        serialInput.addTextChangedListener(checkWatcher);
        // Plain clicks on contact, commit and foreign go to onClick, while anchor clicks inside
        // the labels go to onResult.
        contact.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreign.setOnClickListener(this);

        // ALabel
        title.setOnALabelClick(this);
        warnTip.setOnALabelClick(this);
        tip.setOnALabelClick(this);
        contact.setOnALabelClick(this);
        foreign.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
    }

    /**
     * Sets how strongly the screen behind the dialog is dimmed by rewriting the window attributes.
     */
    private void setDimAmount(float mount) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = mount;
        window.setAttributes(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(false);

        // Must run before bindViews, which picks the account button by this flag.
        hasFinishCallback = finishCallback != null;

        // UC & login button
        ImageView closeView = findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        LinearLayout accountLayout = findViewById(ResUtils.getIdId("m4399_ope_id_ll_account"));
        TextView accountLabel = findViewById(ResUtils.getIdId("m4399_ope_id_tv_account"));
        // Title
        AlignTextView title = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        warnTip = findViewById(ResUtils.getIdId("m4399_ope_id_atv_warn_tip"));
        // Input layout
        TextView nameTxt = findViewById(ResUtils.getIdId("m4399_ope_id_tv_name"));
        TextView serialTxt = findViewById(ResUtils.getIdId("m4399_ope_id_tv_identify"));
        // Tip
        AlignTextView tip = findViewById(ResUtils.getIdId("m4399_ope_id_atv_tip"));
        // Contact and foreigner
        AlignTextView foreign = findViewById(ResUtils.getIdId("m4399_ope_id_atv_foreign"));
        AlignTextView contact = findViewById(ResUtils.getIdId("m4399_ope_id_atv_link"));
        // Commit button
        commitButton = findViewById(ResUtils.getIdId("m4399_ope_id_tv_commit"));
        // Inputs
        nameInput = findViewById(ResUtils.getIdId("m4399_ope_id_edt_name"));
        serialInput = findViewById(ResUtils.getIdId("m4399_ope_id_edt_identify"));
        // Destroy label
        AlignTextView destroy = findViewById(ResUtils.getIdId("m4399_ope_id_atv_destroy"));

        // The views are looked up first because bindViews and the commit handler both use the
        // stored fields.
        bindViews(closeView, accountLayout, accountLabel, title, warnTip,
                nameTxt, serialTxt, tip, foreign, contact, destroy);

        bindListeners(closeView, accountLayout, title, warnTip, tip, contact, foreign, destroy);

        // The dim amount comes from the config; for example, 0.5 dims the background halfway.
        setDimAmount(this.authInfo.dimAmount);
    }

    @Override
    public void dismiss() {
        // Every dismissal, whether from the close icon, an account switch or a finish callback,
        // waits 800 ms before the dialog actually closes, and dismiss listeners fire only then.
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RealNameAuthDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtils.getIdId("m4399_ope_id_tv_commit")) {
            // The raw input texts are passed as typed, along with this dialog and null.
            RealNameVerifier.checkRealName(getOwnerActivity(),
                    nameInput.getText().toString(),
                    serialInput.getText().toString(),
                    this, null,
                    new ResultCallback<RealNameVerifier.IdCardInfo>() {
                        @Override
                        public void onResult(OperationResult<RealNameVerifier.IdCardInfo> result) {
                            if (result.isSuccess()) {
                                // Uses the onCreate snapshot, so a callback set after show is
                                // never called.
                                if (hasFinishCallback) {
                                    finishCallback.onResult(OperationResult.SUCCESS);
                                }
                                // The success message is toasted even without a finish callback,
                                // and the dialog stays open unless that callback closes it.
                                ToastUtils.show(result.getMessage());
                            } else {
                                // Network errors get a local no-network string, and other failures
                                // show the result's message. An empty message leaves the warning
                                // row unchanged.
                                String msg = result.isNetworkError() ?
                                        ResUtils.getStringById(ResUtils.getStringId("m4399_ope_provider_no_network"))
                                        : result.getMessage();
                                if (!TextUtils.isEmpty(msg)) {
                                    warnTip.setContent(msg, ResUtils.getColorId("m4399_ope_color_ff5b45"), 2f, 12);
                                    // Recomputed because setContent may have changed warnTip's
                                    // visibility.
                                    findViewById(ResUtils.getIdId("m4399_ope_id_ll_warn_tip")).setVisibility(
                                            warnIcon.getVisibility() == View.VISIBLE ||
                                                    warnTip.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    });
        } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_atv_foreign")) {
            SdkContext sdk = SdkContext.getInstance();
            AccountData account = sdk.getAccount();
            // The foreign url is a format string filled with uid, access token and game key in
            // that order, so its placeholders must match that order.
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(ForeignFragment.class)
                    .style(1)
                    .url(String.format(authInfo.foreign.url, account.uid, account.accessToken,
                            OperateCenter.getInstance().getConfig().getGameKey()))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_atv_link")) {
            // Open the contact link, adding account parameters for the feedback page
            ActionTip tip = authInfo.contact;
            String contact = tip.url;
            // Account parameters are added only to feedback urls on the support host. Other links
            // open unchanged, and a null url is passed through as is.
            if (contact != null && isFeedbackUrl(contact)) {
                // Joined with '&', which extends the url's existing query string.
                contact += "&udid=" + SdkContext.getInstance().getUdid()
                        + "&uid=" + SdkContext.getInstance().getAccount().uid
                        + "&accessToken=" + SdkContext.getInstance().getAccount().accessToken;
            }
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(UCFragment.class)
                    .style(1)
                    .url(contact)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    private static boolean isFeedbackUrl(String url) {
        // The host is compared ignoring case, and the path must start with /feedback/. For
        // example, /feedback/new matches, /feedbacks and /help do not, and a url with no path is
        // rejected.
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "my.support.example".equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith("/feedback/");
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN reaches touchListener, and the default handling still runs for every
        // event.
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.touchListener != null) {
            this.touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Read in onCreate, so it must be set before show to take effect.
     */
    RealNameAuthDialog setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    RealNameAuthDialog setAccountListener(View.OnClickListener listener) {
        this.accountListener = listener;
        return this;
    }

    RealNameAuthDialog setTouchListener(TouchListener listener) {
        this.touchListener = listener;
        return this;
    }

    /**
     * Must be set before show, because onCreate snapshots it into hasFinishCallback.
     */
    void setFinishCallback(ResultCallback<Void> callback) {
        this.finishCallback = callback;
    }

    @Override
    public void onResult(OperationResult<String> result) {
        // Anchor clicks from all six labels arrive here, with the link as the result data.
        UrlActions.handleUrl(getOwnerActivity(), this, result.getData());
    }
}
