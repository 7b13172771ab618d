/*
 * Turns a link scheme clicked inside SDK pages into a native action, checking prefixes in order so
 * the first match wins. Clipboard copy, feedback, customer service, game-box destinations and
 * real-name verification each have a branch. Any other string is opened as a plain web page.
 * target is whatever hosted the link; it is dismissed or hidden once real-name verification
 * succeeds. handleUrlWithCallback adds one scheme that only reports success to its caller.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.ArrayChecks;
import cn.m4399.operate.AndroidVersion;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.support.app.HtmlFragment;

public class UrlActions {

    public static void handleUrl(final Activity activity, final Object target, String url) {
        if (url.startsWith("copy:")) {
            // 如 copy:abc123456 ，复制 abc123456 到粘贴板
            ArrayChecks.copyToClipboard(url.replace("copy:", ""));
            ToastUtils.show(ResUtils.getStringId("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            ComplaintHelper.loadGameUrl(activity, "complaintAdd", new ResultCallback<ComplaintHelper.GameUrlInfo>() {
                @Override
                public void onResult(OperationResult<ComplaintHelper.GameUrlInfo> result) {
                    // The page title and URL for the feedback page are loaded asynchronously and
                    // read from the result's data.
                    ComplaintHelper.GameUrlInfo info = result.getData();
                    HtmlFragment.builder()
                            .setFragmentClass(FeedbackFragment.class)
                            .setTitle(info.title)
                            // 原始链接加上 SDK 版本参数
                            .setUrl(UrlUtils.appendQuery(info.url, "sdk_version=" + SdkContext.getSdkVersion()))
                            .start(activity, OperateActivity.class);
                }
            });
        } else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            boolean isServer = url.startsWith("jump-to-server:");
            String title = ResUtils.getStringById(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"));
            final String key = "&title=";
            final String startKey = isServer ? "jump-to-server:" : "jump-to-54-server:";
            String urlFull = url.replace(startKey, "");
            if (url.contains(key)) {
                // The title is the raw, undecoded text between "&title=" and the next "&". For
                // "jump-to-54-server:page?a=1&title=Help&b=2" the title is "Help".
                title = url.substring(url.indexOf(key)).replace(key, "");
                if (title.indexOf("&") > 0) {
                    title = title.substring(0, title.indexOf("&"));
                }

                // jump-to-server 时从 url 中移除 title 参数
                if (isServer) {
                    // Only jump-to-server drops the title pair. There, the URL above becomes
                    // "page?a=1&b=2", while the 54 scheme keeps it.
                    urlFull = urlFull.replace(key + title, "");
                }
            }

            HtmlFragment.FragmentBuilder builder = HtmlFullScreenFragment54.newBuilder();
            Class fragmentClass;
            // jump-to-server links, and every link on devices below API 23, use
            // CustomerServiceFragment.
            if (isServer || AndroidVersion.sdkInt < Build.VERSION_CODES.M) {
                fragmentClass = CustomerServiceFragment.class;
            } else {
                fragmentClass = CustomerServiceFragment54.class;
            }
            builder.setFragmentClass(fragmentClass)
                    .setTitle(title)
                    .setUrl(urlFull)
                    .start(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            new GameBoxLauncher().forGameForum()
                    .show(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            new GameBoxLauncher().forStrategy()
                    .show(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher().forZoneTopic()
                    .show(activity);
        } else if (url.startsWith("jump-to-gift")) {
            new GameBoxLauncher().forGift(SdkContext.getInstance().getConfig().giftAction)
                    .show(activity);
        } else if (url.startsWith("jump-to-website")) {
            new GameBoxLauncher().forWebsite()
                    .show(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            String tid = url.replace("jump-to-post-detail:", "");
            // The post id must be an integer, or parseInt throws before anything is shown.
            new GameBoxLauncher().forPostDetail(Integer.parseInt(tid),
                    SdkContext.getInstance().getGameInfo().forumsId,
                    "extra_a_label_click")
                    .show(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            String tid = url.replace("jump-to-post-coupon:", "");
            new GameBoxLauncher().forCoupon(tid)
                    .show(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            String activityUrl = url.replace("jump-to-game-box-activies:", "");
            Uri uri = Uri.parse(activityUrl);
            // The id is the last path segment without ".html"; for ".../activity/123.html" it is
            // 123.
            String tid = uri.getLastPathSegment().replace(".html", "");
            new GameBoxLauncher().forActivityDetail(Integer.parseInt(tid), activityUrl)
                    .show(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            // Id and title are optional, and the title is expected after the id.
            // "jump-to-game-box-tool:page&game-box-tool-id=7&game-box-tool-title=Map" gives page
            // "page", id 7 and title "Map". Without an id, -1 is sent.
            String toolTitle = null;
            String id = "-1";
            String pageUrl;
            String toolUrl = url;
            String toolIdKey = "&game-box-tool-id=";
            String toolTitleKey = "&game-box-tool-title=";

            try {
                toolUrl = toolUrl.replace("jump-to-game-box-tool:", "");
                if (url.contains(toolIdKey)) {
                    pageUrl = toolUrl.substring(0, toolUrl.indexOf(toolIdKey));
                    id = toolUrl.substring(toolUrl.indexOf(toolIdKey) + toolIdKey.length());
                    if (url.contains(toolTitleKey)) {
                        id = toolUrl.substring(toolUrl.indexOf(toolIdKey) + toolIdKey.length(), toolUrl.indexOf(toolTitleKey));
                    }
                } else {
                    pageUrl = toolUrl;
                    if (url.contains(toolTitleKey)) {
                        pageUrl = toolUrl.substring(0, toolUrl.indexOf(toolTitleKey));
                    }
                }
                if (url.contains(toolTitleKey)) {
                    // get the tool title when defined.
                    toolTitle = toolUrl.substring(toolUrl.indexOf(toolTitleKey) + toolTitleKey.length());
                }

                new GameBoxLauncher()
                        .setTitle(toolTitle)
                        .setUrl(pageUrl)
                        .forWebview(Integer.parseInt(id), toolTitle, pageUrl)
                        .show(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5")) {
            BindIdCardFragment.openAfterCheck(activity, true, new ResultCallback<Void>() {
                @Override
                public void onResult(OperationResult<Void> result) {
                    // Called once the real name is verified; whatever hosted the link is then
                    // closed.
                    if (target instanceof Dialog) {
                        ((Dialog) target).dismiss();
                    } else if (target instanceof BubbleView) {
                        ((BubbleView) target).hide();
                    }
                }
            });
        } else {
            String title = null;
            String customTitleKey = "&android-custom-title=";
            if (url.contains(customTitleKey)) {
                // Everything after the key to the end is the title. It is cut from the URL, so
                // "page?a=1&android-custom-title=News" loads "page?a=1" titled "News". With no
                // custom title, title mode 1 is used instead of 0.
                title = url.substring(url.indexOf(customTitleKey)).replace(customTitleKey, "");
            }

            HtmlFragment.FragmentBuilder builder = HtmlFragment.builder()
                    .setFragmentClass(HtmlFragment.class)
                    .setTitleMode(null == title ? 1 : 0)
                    .setTitle(title);
            if (null != title) {
                url = url.replace(customTitleKey + title, "");
            }
            builder.setUrl(url).start(activity, OperateActivity.class);
        }
    }

    public static void handleUrlWithCallback(Activity activity, BubbleView bubble, String url, ResultCallback<Void> callback) {
        // "customonclick:" only reports success to the caller. Every other link goes to handleUrl
        // with the bubble as target, so a verification link hides it.
        if (url.startsWith("customonclick:")) {
            callback.onResult(new OperationResult<Void>(OperationResult.SUCCESS));
        } else {
            handleUrl(activity, bubble, url);
        }
    }

}
