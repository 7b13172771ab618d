/*
 * Asks the server for a newly granted coupon and, when one comes back, shows it in a dialog that
 * cannot be cancelled. requestNewCoupon posts the user state, game key, device and last pop time,
 * plus the stored "connects" blob while it is still valid. CouponInfo parses the result and also
 * saves any fresh "connects" object found in the response. Stored values live in Preferences under
 * keys ending in the current user's uid, so each account keeps its own pop time and connects. The
 * dialog lays out its buttons from the coupon type and button config, and routes each click
 * through handleAction by a func name the server supplies, which also reports a statistics event.
 */
package cn.m4399.operate.coupon;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.JsonResponseHandler;
import cn.m4399.operate.EventReporter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponHelper {
    private static final String NEW_COUPON_URL = "https://m.sdk-api.example/openapiv2/gbcoupon-getNew.html";

    /** Request new coupon. */
    public static void requestNewCoupon() {
        // Request the new coupon, and then pop up the coupon dialog.
        HashMap<String, String> param = new HashMap<>();
        param.put("state", SdkContext.instance().user().state);
        param.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        param.put("device", SdkContext.instance().getDevice());
        param.put("type", String.valueOf(1));
        // The last successful pop time, in whole seconds as written by the callback below; it is
        // empty before the first pop for this uid.
        param.put("last_time", Preferences.get(popTimeKey(), ""));
        // isExpired is not just a check: when the stored connects is empty, unparsable or past its
        // expire time, it also clears the stored value. So connects is sent only while the
        // server's expire time is still ahead or absent.
        if (!isExpired()) {
            param.put("connects", Preferences.get(connectsKey(), ""));
        }

        // Acts only on a successful response; a failure is dropped silently and leaves the stored
        // pop time untouched.
        ResultCallback<CouponInfo> callback = new ResultCallback<CouponInfo>() {
            @Override
            public void onResult(OperationResult<CouponInfo> out) {
                if (out.isSuccess()) {
                    // Stores the pop time in seconds (milliseconds divided by 1000), which the
                    // next request sends as last_time.
                    Preferences.put(popTimeKey(), String.valueOf(System.currentTimeMillis() / 1000L));
                    // Marks the shared coupon state as having a new coupon before the dialog is
                    // shown.
                    SdkContext.instance().getCouponState().setNewCoupon(true);
                    new CouponDialog(out.getData()).show();
                }
            }
        };

        // The response handler type is passed along so the reply is read through CouponInfo's
        // isSuccess and parse methods.
        HttpRequest.create().url(NEW_COUPON_URL).params(param).execute(CouponInfo.class, callback);
    }

    /**
     * Decides whether the stored connects blob may be sent again. It counts as valid (false) only
     * when it parses and has no cmd object, has no expire value, or has an expire in Unix seconds
     * later than now; e.g. expire 1000 at now 900 keeps it. Every other path, including an empty
     * stored value or a parse error, erases the stored blob and returns true.
     */
    private static boolean isExpired() {
        String connects = Preferences.get(connectsKey(), "");
        if (!TextUtils.isEmpty(connects)) {
            try {
                JSONObject json = new JSONObject(connects);
                JSONObject cmd = json.optJSONObject("cmd");
                if (cmd == null) {
                    return false;
                }
                String expire = cmd.optString("expire");
                if (TextUtils.isEmpty(expire)) {
                    return false;
                }

                long now = System.currentTimeMillis() / 1000;
                if (now < Long.parseLong(expire)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // It's expired
                Preferences.put(connectsKey(), "");
                return true;
            }
        }

        // Empty or outdated connects count as expired.
        Preferences.put(connectsKey(), "");
        return true;
    }

    /**
     * The key ends in the user's uid, so each uid has its own stored connects.
     */
    private static String connectsKey() {
        return "key_coupon_connects_" + SdkContext.instance().user().uid;
    }

    private static String popTimeKey() {
        return "key_coupon_pop_time_" + SdkContext.instance().user().uid;
    }

    /** The coupon information got from server */
    private static class CouponInfo implements JsonResponseHandler {
        /**
         * Raw fields of the result object; optInt and optString give 0 or an empty string when a
         * key is missing.
         */
        int couponId;
        int quota;
        int type;
        String couponName;
        String expireTime;

        /**
         * The button sub-objects are kept alongside their parsed strings because the dialog uses
         * whether they are non-null to decide which buttons to set up.
         */
        JSONObject config;
        JSONObject okButton;
        JSONObject cancelButton;
        JSONObject closeButton;

        String title;

        String okName;
        String okFunc;
        String okUrl;

        String cancelName;
        String cancelFunc;
        String cancelUrl;

        /**
         * Saves any connects object in the response before judging success, so it is stored even
         * when no coupon comes back. Success needs a JSON code of 200 and a non-null result; the
         * code parameter is not consulted.
         */
        @Override
        public boolean isSuccess(int code, JSONObject json) {
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                Preferences.put(connectsKey(), String.valueOf(connects));
            }

            return json.optInt("code") == 200 && !json.isNull("result");
        }

        /**
         * Reads the result object. A missing config leaves the title and all button fields null,
         * which the dialog treats as "use the default title" and "no button configured".
         */
        @Override
        public void parse(JSONObject data) {
            couponId = data.optInt("id");
            quota = data.optInt("quota");
            type = data.optInt("type");
            couponName = data.optString("name");
            expireTime = data.optString("expire_time");

            config = data.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");

                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }

                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }

                // Only whether btn_x is present matters; the close icon always acts as a plain
                // close.
                closeButton = config.optJSONObject("btn_x");
            }
        }
    }

    /**
     * Modal coupon dialog: neither touches outside nor the back key dismiss it, so it closes only
     * through its buttons or the close icon.
     */
    private static class CouponDialog extends Dialog implements View.OnClickListener {
        private final CouponInfo info;

        /**
         * JSON holding coupon_type and uid, built in onCreate and sent with every statistics
         * event; it stays null if building it fails.
         */
        private String statParam;

        private CouponDialog(CouponInfo info) {
            super(SdkContext.instance().getActivity(), ResUtils.getStyleId("m4399.Operate.Theme" +
                    ".Dialog.Content.Translucent"));
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            this.info = info;
            // The game box launchers in handleAction show on this owner activity.
            setOwnerActivity(SdkContext.instance().getActivity());
        }

        /**
         * Dispatches a button by the func string the server set for it, and an unknown func does
         * nothing. Each known action reports its own event id (36 to 39) with statParam.
         */
        private void handleAction(String action, String url) {
            switch (action) {
                case "close":
                    dismiss();
                    EventReporter.report(38, statParam);
                    break;
                case "close_get":
                    ToastUtils.show(ResUtils.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    EventReporter.report(39, statParam);
                    break;
                case "jump-to-game-box-activies":
                    // The activity id is the last path segment without ".html", e.g. a url ending
                    // in /detail/1234.html gives 1234; the full url is passed along too.
                    new GameBoxLauncher().forActivityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment()
                                    .replace(".html", "")), url).show(getOwnerActivity());
                    EventReporter.report(37, statParam);
                    break;
                case "jump-to-post-coupon":
                    new GameBoxLauncher().forCoupon(String.valueOf(info.couponId)).show(getOwnerActivity());
                    EventReporter.report(36, statParam);
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(ResUtils.getLayoutId("m4399_ope_coupon_new_dialog"));

            TextView title = (TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_dialog_title"));
            TextView yuan = (TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_yuan"));
            TextView couponText = (TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_quota"));
            TextView couponName = (TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_name"));
            TextView couponValidity = (TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_coupon_validity"));

            // Falls back to the bundled title string when the server sent no title or an empty
            // one.
            String titleText = TextUtils.isEmpty(info.title)
                    ? ResUtils.getStringById(ResUtils.getStringId("m4399_ope_account_coupon_dialog_title")) : info.title;
            title.setText(titleText);

            couponText.setText(String.valueOf(info.quota));
            // The coupon name may carry HTML markup, so it is rendered rather than shown raw.
            couponName.setText(Html.fromHtml(info.couponName));
            couponValidity.setText(ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_ope_account_coupon_expire_time"), info.expireTime));

            Button getCoupon = (Button) findViewById(ResUtils.getIdId("m4399_ope_id_btn_coupon_get"));
            Button toUse = (Button) findViewById(ResUtils.getIdId("m4399_ope_id_btn_coupon_cancel"));
            Button toBox = (Button) findViewById(ResUtils.getIdId("m4399_ope_id_btn_coupon_box"));

            // Types 1 and 2 use the single get button. Type 3 uses the two-button row and
            // recolours the quota area. Any other type sets up no action button.
            switch (info.type) {
                case 1:
                case 2:
                    if (info.okButton != null) {
                        getCoupon.setVisibility(View.VISIBLE);
                        getCoupon.setText(info.okName);
                        getCoupon.setOnClickListener(this);
                    }
                    break;
                case 3:
                    RelativeLayout.LayoutParams params;
                    if (info.cancelButton != null) {
                        findViewById(ResUtils.getIdId("m4399_ope_id_rl_coupon_btn_parent")).setVisibility(View.VISIBLE);
                        toUse.setText(info.cancelName);
                        toUse.setOnClickListener(this);
                        // With only one of the pair configured, the other button is removed and
                        // the remaining one is centred at 160x37 dp with 16sp text; the okButton
                        // block below mirrors this.
                        if (info.okButton == null) {
                            toBox.setVisibility(View.GONE);
                            params = new RelativeLayout.LayoutParams(ResUtils.dpToPx(160),
                                    ResUtils.dpToPx(37));
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            toUse.setLayoutParams(params);
                            toUse.setTextSize(16);
                        }
                    }

                    if (info.okButton != null) {
                        findViewById(ResUtils.getIdId("m4399_ope_id_rl_coupon_btn_parent"))
                                .setVisibility(View.VISIBLE);
                        toBox.setText(info.okName);
                        toBox.setOnClickListener(this);
                        if (info.cancelButton == null) {
                            toUse.setVisibility(View.GONE);
                            params = new RelativeLayout.LayoutParams(ResUtils.dpToPx(160),
                                    ResUtils.dpToPx(37));
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            toBox.setLayoutParams(params);
                            toBox.setTextSize(16);
                        }
                    }

                    // View.setBackground exists only from API 16 (Jelly Bean), so older devices
                    // keep the layout's own background.
                    if (AndroidVersion.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                        findViewById(ResUtils.getIdId("m4399_ope_id_ll_coupon_quota_bg")).setBackground(
                                ContextCompat.getDrawable(getContext(),
                                        ResUtils.getDrawableId("m4399_ope_coupon_shape_content_bg_left_yellow")));
                    }
                    couponText.setTextColor(getContext().getResources().getColor(ResUtils.getColorId("m4399_ope_color_ffffff")));
                    yuan.setTextColor(getContext().getResources().getColor(ResUtils.getColorId("m4399_ope_color_ffffff")));
                    break;
            }

            ImageView close = (ImageView) findViewById(ResUtils.getIdId("m4399_ope_id_iv_coupon_close"));
            // The close icon is hidden when the server sent no btn_x.
            if (info.closeButton == null) {
                close.setVisibility(View.GONE);
            } else {
                close.setOnClickListener(this);
            }

            // For example, type 3 gives {"coupon_type":3,"uid":...}; a JSONException leaves
            // statParam null.
            try {
                JSONStringer json = new JSONStringer().object();
                // Type, Uid.
                json.key("coupon_type").value(info.type);
                json.key("uid").value(SdkContext.instance().user().uid);
                json.endObject();

                statParam = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            // The get button and the box button both run the ok func, because both show the same
            // btn_ok config in different layouts. The close icon skips handleAction but does the
            // same as a "close" func, including event 38.
            if (v.getId() == ResUtils.getIdId("m4399_ope_id_btn_coupon_get")) {
                handleAction(info.okFunc, info.okUrl);
            } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_btn_coupon_cancel")) {
                handleAction(info.cancelFunc, info.cancelUrl);
            } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_btn_coupon_box")) {
                handleAction(info.okFunc, info.okUrl);
            } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_iv_coupon_close")) {
                dismiss();
                EventReporter.report(38, statParam);
            }
        }
    }
}
