/*
 * Builds an Intent for one game box feature page, then either starts it or falls back. A caller
 * chains a forX method, optionally setTitle and setUrl, and ends with show. Each forX stores the
 * intent, and usually a message and title, in instance fields. The builder helpers read the
 * account, game and client info from the SdkContext singleton to fill in the extras. show takes
 * the first path that works: start a resolvable intent, else open the url in a full-screen HTML
 * dialog, else alert the message. The fields persist across calls, so a reused instance keeps the
 * previous url and title.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

public class GameBoxLauncher {

    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
    /**
     * Tab index values sent in the com.m4399.gamecenter.tab.current.item extra by
     * newGameDetailIntent.
     */
    private static final int TAB_WEBSITE = 0;
    private static final int TAB_RAIDERS = 1;
    private static final int TAB_ACTIVITY = 3;
    private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC =
            "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    /**
     * The alert text used when neither the intent nor the url is usable. It is resolved when the
     * object is constructed, and most forX methods replace it.
     */
    private String message =
            ResUtils.getStringById(ResUtils.getStringId("m4399_ope_game_box_down_msg_ask"));
    private CharSequence title;
    /**
     * The page opened in HtmlFullScreenDialog when the intent is null or cannot be resolved. Only
     * setUrl and forWebview assign it.
     */
    private String url;
    /**
     * The target built by a forX method or by openGameBox. It stays null until one of them runs,
     * and while null, show goes straight to the fallbacks.
     */
    private Intent intent;

    public static boolean isPackageInstalled(String packageName) {
        return ActivityUtils.canHandle(packageName, "com.m4399.gamecenter");
    }

    /**
     * Routes to the post detail page. The from extra is added only when ArrayChecks.allNotEmpty
     * accepts it, so null or an empty string leaves it out.
     */
    private Intent newPostDetailIntent(int postId, int forumId, String from) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", postId);
        intent.putExtra("intent.extra.gamehub.forums.id", forumId);

        if (ArrayChecks.allNotEmpty(from)) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }

        return intent;
    }

    private Intent newGameDetailTabIntent(int tabIndex) {
        // Reads the current game's id from SdkContext at build time, so game info must be
        // available before any tab-based forX call.
        return newGameDetailIntent(tabIndex, sdk().getGameInfo().gameId);
    }

    private Intent newGameDetailIntent(int tabIndex, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tabIndex);
        return intent;
    }

    private Intent newActivityDetailIntent(int id, String url) {
        String scheme = String.format(Locale.CHINA,
                "m4399://activityDetail?" + "id=%d&url=%s", id, URLEncoder.encode(url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
    }

    /**
     * Pins the package and passes the uid, access token, client id and device id as they stand
     * when the intent is built. Later account changes do not reach an already built intent.
     */
    private Intent newZonePublishIntent(String picPath) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", sdk().getAccount().uid);
        intent.putExtra("game_id", sdk().getGameInfo().gameId);
        intent.putExtra("client_id", sdk().getClientInfo().clientId);
        intent.putExtra("access_token", sdk().getAccount().accessToken);
        intent.putExtra("device_id", SdkContext.getInstance().getDeviceId());
        intent.putExtra("share_img_path", picPath);
        return intent;
    }

    private Intent newForumsDetailIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", sdk().getGameInfo().circleId);
        intent.putExtra("forums_id", sdk().getGameInfo().forumsId);
        intent.putExtra("uid", sdk().getAccount().uid);
        intent.putExtra("access_token", sdk().getAccount().accessToken);
        intent.putExtra("game_id", sdk().getGameInfo().gameId);
        intent.putExtra("device_id", SdkContext.getInstance().getDeviceId());
        intent.putExtra("client_id", sdk().getClientInfo().clientId);
        return intent;
    }

    private Intent newZoneTopicIntent() {
        Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", sdk().getGameInfo().gameId);
        return intent;
    }

    /**
     * Generic builder for a caller-given action, such as the gift action in forGift. It carries
     * the same identity extras as the forum and coupon builders.
     */
    private Intent newActionIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", sdk().getClientInfo().clientId);
        intent.putExtra("game_id", sdk().getGameInfo().gameId);
        intent.putExtra("uid", sdk().getAccount().uid);
        intent.putExtra("access_token", sdk().getAccount().accessToken);
        intent.putExtra("device_id", SdkContext.getInstance().getDeviceId());
        return intent;
    }

    private Intent newCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", sdk().getClientInfo().clientId);
        intent.putExtra("game_id", sdk().getGameInfo().gameId);
        intent.putExtra("uid", sdk().getAccount().uid);
        intent.putExtra("access_token", sdk().getAccount().accessToken);
        intent.putExtra("device_id", SdkContext.getInstance().getDeviceId());
        intent.putExtra("coupon_id", couponId);
        return intent;
    }

    private Intent newWebviewIntent(int toolId, String webTitle, String webUrl) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        // -1 means no tool and omits the extra; any other value, including 0, is sent.
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }

        // A null title leaves the extra out. The webview url extra, by contrast, is always put,
        // even when null.
        if (webTitle != null) {
            intent.putExtra("intent.extra.webview.title", webTitle);
        }

        intent.putExtra("intent.extra.webview.url", webUrl);
        return intent;
    }

    private Intent newGameHubPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        try {
            // circleId is parsed as an int. If parsing fails, for example on a non-numeric id, the
            // stack trace is printed and only the gamehub id extra is missing; the forum and flag
            // extras below are still set.
            intent.putExtra("intent.extra.gamehub.id", Integer.parseInt(sdk().getGameInfo().circleId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id", sdk().getGameInfo().forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.exta.gamehub.publish.from", 3);
        return intent;
    }

    private String buildTitleMessage(int resId) {
        // Wraps the app name in an HTML font tag inside title brackets and substitutes it into the
        // format resource named by resId.
        String appname =
                "<font color='#54ba3d'>《" + sdk().getClientInfo().appName + "》</font>";
        return ResUtils.getFormattedStringById(resId, appname);
    }

    private SdkContext sdk() {
        return SdkContext.getInstance();
    }

    public GameBoxLauncher forGameForum() {
        title = ResUtils.getStringById(ResUtils.getStringId("m4399_ope_game_box_game_forum"));
        message = buildTitleMessage(ResUtils.getStringId("m4399_ope_game_box_game_forum_msg"));
        intent = newForumsDetailIntent();
        return this;
    }

    public GameBoxLauncher forPostDetail(int postId, int forumId, String from) {
        message = buildTitleMessage(ResUtils.getStringId("m4399_ope_game_box_game_forum_msg"));
        intent = newPostDetailIntent(postId, forumId, from);
        return this;
    }

    public GameBoxLauncher forGift(String action) {
        // A game-details action only adds a no-gift toast. The intent is still built, and show
        // still runs its usual fallbacks.
        if (action.contains("GAME_DETAILS")) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_game_box_no_gift"));
        }

        title = ResUtils.getStringById(ResUtils.getStringId("m4399_ope_game_box_gift"));
        message = buildTitleMessage(ResUtils.getStringId("m4399_ope_game_box_gift_bag_msg"));
        intent = newActionIntent(action);
        return this;
    }

    public GameBoxLauncher forWebsite() {
        message = buildTitleMessage(ResUtils.getStringId("m4399_ope_game_box_website_msg"));
        intent = newGameDetailTabIntent(TAB_WEBSITE);
        return this;
    }

    public GameBoxLauncher forGameDetail(int gameId) {
        message = buildTitleMessage(ResUtils.getStringId("m4399_ope_game_box_website_msg"));
        intent = newGameDetailIntent(TAB_WEBSITE, gameId);
        return this;
    }

    public GameBoxLauncher forActivityDetail(int id, String url) {
        intent = newActivityDetailIntent(id, url);
        return this;
    }

    public GameBoxLauncher forStrategy() {
        title = ResUtils.getStringById(ResUtils.getStringId("m4399_ope_game_box_strategy"));
        message = buildTitleMessage(ResUtils.getStringId("m4399_ope_game_box_user_raiders_msg"));
        intent = newGameDetailTabIntent(TAB_RAIDERS);
        return this;
    }

    public GameBoxLauncher forRaiders() {
        // Opens the detail page at tab index 3 without setting a title or message. A failed launch
        // therefore falls back to the url or to the default download prompt.
        intent = newGameDetailTabIntent(TAB_ACTIVITY);
        return this;
    }

    public GameBoxLauncher forZoneTopic() {
        message = buildTitleMessage(ResUtils.getStringId("m4399_ope_game_box_game_forum_msg"));
        intent = newZoneTopicIntent();
        return this;
    }

    public GameBoxLauncher forZonePublish(String picPath) {
        intent = newZonePublishIntent(picPath);
        return this;
    }

    public GameBoxLauncher forCoupon(String couponId) {
        intent = newCouponIntent(couponId);
        message = ResUtils.getStringById(ResUtils.getStringId("m4399_ope_game_box_coupon_tip"));
        return this;
    }

    public GameBoxLauncher setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public GameBoxLauncher setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Opens the game box app's launcher page, falling back to the url page or a description dialog.
     */
    public void openGameBox(Activity context) {
        this.message = ResUtils.getStringById(ResUtils
                .getStringId("m4399_ope_game_box_empty_description"));
        // getLaunchIntentForPackage returns null when the package has no launcher entry. show then
        // falls back to the url dialog or to the empty-description message set above.
        intent = context.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        show(context);
    }

    public GameBoxLauncher forWebview(int toolId, String webTitle, String webUrl) {
        // Appends "&tool" to whatever url setUrl stored earlier, so setUrl must run before
        // forWebview for the fallback page to use that base.
        url = url + "&tool";
        intent = newWebviewIntent(toolId, webTitle, webUrl);
        return this;
    }

    public GameBoxLauncher forQa() {
        intent = newGameHubPublishIntent();
        message = ResUtils.getStringById(ResUtils.getStringId("m4399_ope_game_box_qa"));
        return this;
    }

    public void show(Activity context) {
        // Picks one path in this order: a non-null resolvable intent is started; otherwise a
        // non-empty url opens in a full-screen dialog titled with title; otherwise message is
        // alerted. For example, forCoupon with no resolvable intent and no url shows the coupon
        // tip.
        if (intent != null && ActivityUtils.isResolvable(intent)) {
            startGameBoxIntent(context);
        } else if (!TextUtils.isEmpty(url)) {
            new HtmlFullScreenDialog(context, url, new AbsDialog.Builder()
                    .setTitle(title)).show();
        } else {
            AlertHelper.show(context, message);
        }
    }

    public void startGameBoxIntent(Activity context) {
        // Requires a non-null intent, because its action is logged first. A dead activity gets a
        // toast and a warning instead of a start. Any exception while starting shows the same
        // toast and is reported with the intent and the activity's simple class name.
        Logger.printf("Use GameBox Intent, action=[%s]", intent.getAction());

        try {
            if (ActivityUtils.isAlive(context)) {
                context.startActivity(intent);

                // The slide transition runs only after startActivity returns normally, since an
                // exception skips straight to the catch block.
                context.overridePendingTransition(ResUtils.getAnimId("m4399_ope_support_slide_in_right"),
                        ResUtils.getAnimId("m4399_ope_support_slide_out_left"));
            } else {
                ToastUtils.show(ResUtils.getStringId("m4399_ope_game_box_start_error"));
                Logger.warn("page error, retry later");
            }
        } catch (Exception e) {
            ToastUtils.show(ResUtils.getStringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();

            new ErrorReporter().setEvent("operate.gamebox.launch_app").setIntent(intent)
                    .setException(e).setPage(context.getClass().getSimpleName())
                    .report();
        }
    }
}
