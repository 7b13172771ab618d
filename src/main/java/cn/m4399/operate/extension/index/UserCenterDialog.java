/*
 * Hosts the main user-center web page in a dialog and bridges it to native code through a
 * JavaScript object registered as "personalCenter". The page calls that object to read account,
 * device and game data and to open native screens, game-box pages, coupons, customer service or
 * nested web dialogs. The dialog also observes the shared ping monitor and pushes each latency
 * reading into the page as formatted text. After every page load it asks for complaint info and
 * shows the page's message red dot unless that message was already visited. initContentView
 * registers the bridge, observer and web client; dismiss unregisters the observer and pauses the
 * monitor.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.RedDotStore;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.AccountData;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.AlertHelper;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ComplaintRequester;
import cn.m4399.operate.extension.person.PersonalSettingLoader;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterDialog extends BaseHtmlCloseDialog implements Observer {

    public UserCenterDialog(@NonNull Activity activity, String url) {
        super(activity, false, url, 2, new AbsDialog.Builder().setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html")));
    }

    /**
     * Requests complaint info and, on success, reads "id" from the nested data object; a failed
     * request does nothing. optString yields an empty id when the field is missing, and that value
     * is checked against RedDotStore like any other. Only an unvisited id makes the page run its
     * red-dot function.
     */
    private void refreshRedDot() {
        new ComplaintRequester().requestComplaintInfo(new ResultCallback<JsonResult>() {
            @Override
            public void onResult(OperationResult<JsonResult> result) {
                if (!result.isSuccess()) {
                    return;
                }
                String msgId = result.getData().getData().optString("id");
                if (new RedDotStore().isVisited(msgId)) return;
                jsBridge.evaluate("javascript:window.msgRedDotVisible();");
            }
        });
    }

    @Override
    protected void initContentView() {
        // The steps after this call work on jsBridge and rootLayout, which come from the base
        // dialog.
        super.initContentView();
        jsBridge.addInterface(new UserCenterJsInterface(), "personalCenter");
        // Pairs with deleteObserver in dismiss; from here on, each ping reading reaches update.
        SdkContext.getInstance().getPingMonitor().addObserver(this);
        // Replaces the web view client so that every finished page load, including reloads,
        // re-runs the red-dot check after the base client's own handling.
        jsBridge.setWebViewClient(new AlWebViewClient(getOwnerActivity(), jsBridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshRedDot();
            }
        });
        // Passing false means the orientation-based padding is applied rather than skipped.
        UserCenterUtils.applyPadding(rootLayout, false);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The monitor is expected to pass an Integer; any other argument type fails this cast.
        int interval = (Integer) arg;

        String ping;
        // Zero or negative means no reading. Otherwise the two configured thresholds split the
        // value into three bands: with thresholds of 100 and 200, 50 is fluent, 150 is normal and
        // 250 is unsmooth. The bounds are exclusive, so a value equal to the upper threshold falls
        // into the unsmooth band.
        if (interval <= 0) {
            ping = ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_ope_index_ping_no_value"), interval);
        } else if (interval < SdkContext.getInstance().getConfig().pingThresholdMin) {
            ping = ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_ope_index_ping_fluent"), interval);
        } else if (interval < SdkContext.getInstance().getConfig().pingThresholdMax) {
            ping = ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_ope_index_ping_normal"), interval);
        } else {
            ping = ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_ope_index_ping_un_smooth"), interval);
        }

        // The guard makes this a no-op on pages that define no pingObservable function; the text
        // is passed as a single-quoted JavaScript string.
        jsBridge.evaluate("javascript: if(window.pingObservable) window.pingObservable('" + ping + "');");
    }

    @Override
    public void dismiss() {
        // Removing the observer stops update from evaluating script once the dialog is gone, and
        // pausing the monitor keeps it from measuring while no user center is shown.
        SdkContext.getInstance().getPingMonitor().deleteObserver(this);
        SdkContext.getInstance().getPingMonitor().setPaused(true);
        super.dismiss();
    }

    @Keep
    private class UserCenterJsInterface {
        @JavascriptInterface
        public void backPressed() {
            // Posts the dismiss only while the owner activity is alive, so a call that arrives
            // after the activity has finished does nothing.
            if (ActivityUtils.isAlive(getOwnerActivity())) {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserCenterDialog.this.dismiss();
                    }
                });
            }
        }

        @JavascriptInterface
        public void switchAccount() {
            // Without the game-box switch-user action, an alert is shown and no authorization is
            // started.
            if (!GameBoxLauncher.isPackageInstalled("com.m4399.gamecenter.action.SWITCH_USER")) {
                AlertHelper.show(getOwnerActivity(), ResUtils.getStringId("m4399_ope_index_switch_account_msg"));
                return;
            }
            // A refresh login; on success the page reloads its user data and the global init
            // listener is told that the switch finished with the new user. A failed result is
            // ignored.
            AccountApi.authorize(getOwnerActivity(), AccountApi.LOGIN_TYPE_REFRESH, new ResultCallback<AccountData>() {
                @Override
                public void onResult(OperationResult<AccountData> result) {
                    if (result.isSuccess()) {
                        jsBridge.evaluate("javascript:window.userRefresh();");
                        OperateCenter.getInstance().getOnInitGloabListener()
                                .onSwitchUserAccountFinished(true, result.getData().getUser());
                    }
                }
            });
        }

        @JavascriptInterface
        public void personalSettingClick() {
            UserCenterDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PersonalSettingLoader.open(UserCenterDialog.this.getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public void serviceClick() {
            // The configured customer URL picks the fragment: URLs containing the given API path
            // prefix use CustomerServiceFragment and all others use CustomerServiceFragment54.
            // Both open full screen inside OperateActivity.
            String url = SdkContext.getInstance().getConfig().customerUrl;
            HtmlFragment.FragmentBuilder builder = HtmlFullScreenFragment54.newBuilder();
            Class clazz;
            if (url.contains("https://m.4399api.com/openapiv2/")) {
                clazz = CustomerServiceFragment.class;
            } else {
                clazz = CustomerServiceFragment54.class;
            }
            builder.setFragment(clazz)
                    .setTitle(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                    .setUrl(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }

        @JavascriptInterface
        public void alHtmlClick(String params) {
            try {
                // Fields missing from the JSON become an empty string or false. Malformed JSON is
                // only printed, so nothing opens.
                JSONObject object = new JSONObject(params);
                String name = object.optString("name");
                String url = object.optString("url");
                boolean isReportViolationType = object.optBoolean("isReportViolationType", false);
                openPage(name, url, isReportViolationType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void giftClick(String params) {
            try {
                JSONObject object = new JSONObject(params);
                // The "action" field holds the gift URL handed to the game-box launcher.
                String giftUrl = object.optString("action");
                new GameBoxLauncher().forGift(giftUrl).show(getOwnerActivity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void websiteClick() {
            new GameBoxLauncher().forWebsite().show(getOwnerActivity());
        }

        @JavascriptInterface
        public void itemClick(String params) {
            try {
                JSONObject object = new JSONObject(params);
                String source = object.optString("source");
                String action = object.optString("action");
                // A missing source becomes an empty string and, like any unknown source, falls to
                // the default case without opening anything. "service" reuses serviceClick, and
                // "coupon" builds its dialog on the UI thread.
                switch (source) {
                    case "strategy":
                        new GameBoxLauncher().forStrategy().show(getOwnerActivity());
                        break;
                    case "circle":
                        new GameBoxLauncher().forGameForum().show(getOwnerActivity());
                        break;
                    case "service":
                        serviceClick();
                        break;
                    case "coupon":
                        getOwnerActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new CouponListDialog(getOwnerActivity(), SdkContext.getInstance().getConfig().myCouponUrl).show();
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void dynamicClick() {
            new GameBoxLauncher().forZoneTopic().show(getOwnerActivity());
        }

        @JavascriptInterface
        public void circleItemClick(String params) {
            try {
                // getInt throws when "tid" is missing or not numeric, so the post detail only
                // opens with a valid id. The forum id comes from the current game info.
                int tid = new JSONObject(params).getInt("tid");
                new GameBoxLauncher().forPostDetail(tid, SdkContext.getInstance().getGameInfo().forumsId, "extra_user_center_dialog").show(getOwnerActivity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void recommendItemClick(String params) {
            try {
                JSONObject object = new JSONObject(params);
                String name = object.optString("name");
                String url = object.optString("url");
                int id = object.optInt("id");
                // With the game-box router installed, the game detail opens by id, which defaults
                // to 0 when missing. Otherwise the name and url open as an ordinary web dialog.
                if (GameBoxLauncher.isPackageInstalled("com.m4399.gamecenter.action.ROUTER")) {
                    new GameBoxLauncher().forGameDetail(id).show(getOwnerActivity());
                } else {
                    openPage(name, url, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void toolItemClick(final String params) {
            // All parsing happens inside the UI-thread runnable, so a JSON error is caught there.
            // The tool's id, title and url build a game-box web view titled with the tool name.
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(params);
                        int id = object.optInt("id");
                        String name = object.optString("title");
                        String url = object.optString("url");
                        new GameBoxLauncher().setUrl(url).forWebview(id, name, url).setTitle(name).show(getOwnerActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void qaClick() {
            new GameBoxLauncher().forQa().show(getOwnerActivity());
        }

        @JavascriptInterface
        public String user() {
            // Returns the current account's fields as a JSON string. A JSON error is printed, and
            // whatever was added before it is still returned.
            AccountData user = SdkContext.getInstance().getAccountData();
            JSONObject object = new JSONObject();
            try {
                object.put("uid", user.uid)
                        .put("accessToken", user.accessToken)
                        .put("state", user.state)
                        .put("avatar", user.avatar)
                        .put("nick", user.nickname)
                        .put("name", user.username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        @JavascriptInterface
        public String device() {
            return SdkContext.getInstance().getDevice();
        }

        @JavascriptInterface
        public String gameKey() {
            return OperateCenter.getInstance().getConfig().getGameKey();
        }

        @JavascriptInterface
        public String gameUnion() {
            return SdkContext.getInstance().getConfig().gameUnion;
        }

        @JavascriptInterface
        public String udId() {
            return SdkContext.getInstance().getUdid();
        }

        @JavascriptInterface
        public boolean isNewCouponState() {
            // Reading the flag also clears it, so only the first call after something sets it
            // returns true.
            boolean isNewCoupon = SdkContext.getInstance().getCouponState().isNewCoupon();
            SdkContext.getInstance().getCouponState().setNewCoupon(false);
            return isNewCoupon;
        }
    }

    /**
     * Runs on the UI thread because it builds dialogs. A report-violation page gets the SDK
     * version appended as a sdk_version query parameter; any other page opens a
     * UserCenterHtmlDialog with the name as its title.
     */
    private void openPage(final String name, final String url, final boolean isReportViolationType) {
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReportViolationType) {
                    new ReportViolationDialog(getOwnerActivity(), null, name, UrlUtils.appendQuery(url, "sdk_version=" + SdkContext.getSdkVersion())).show();
                } else {
                    new UserCenterHtmlDialog(getOwnerActivity(), name, url).show();
                }
            }
        });
    }
}
