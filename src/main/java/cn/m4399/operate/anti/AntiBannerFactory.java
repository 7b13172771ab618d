/*
 * Builds an auto-hiding bubble banner from a BubbleEntity: the entity's text, optionally followed
 * by a clickable link, with a timeout taken from the entity, a fixed width and a vertical offset
 * chosen from the orientation.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ActionTip;
import cn.m4399.operate.ActivityUtil;
import cn.m4399.operate.ArrayChecks;
import cn.m4399.operate.BubbleEntity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.BubbleView;
import cn.m4399.operate.component.ScreenUtils;

class AntiBannerFactory {
    /**
     * listener receives AlignTextView's anchor-click callbacks for the banner text.
     */
    static BubbleView buildBanner(Activity activity, BubbleEntity entity,
                                  ResultCallback<String> listener) {
        // Bubble
        BubbleView bubble = BubbleView.create();
        View bannerView = OperateSdk.inflate(
                ResUtils.getLayoutId("m4399_ope_banner_anti_bubble"));

        // Init view
        bubble.setView(bannerView);
        AlignTextView contentTx = bannerView.findViewById(
                ResUtils.getIdId("m4399_ope_id_atv_content"));
        // Handle link
        contentTx.setOnALabelClick(listener);

        ActionTip tip = entity.link;
        // The anchor is appended only when both url and text are non-empty; otherwise the content
        // is shown unchanged. The customonclick href is what routes the click to listener.
        String content = ArrayChecks.allNotEmpty(new CharSequence[]{tip.url, tip.text}) ?
                // Add a link
                entity.content + "  <a href='customonclick:" +
                        tip.url + "' style='color:#ffa92d'>" + tip.text + "</a>"
                : entity.content;
        contentTx.setContent(
                content,
                ResUtils.getColorId("m4399_ope_color_ffffff"),
                2.5f, 13);

        // duration is in seconds, so a duration of 5 becomes 5000 ms.
        bubble.setTimeout(entity.tag, entity.duration * 1000);

        // The offset is 0 only for a portrait game config at rotation 0; in every other case the
        // bubble is pushed down by the status bar height.
        bubble.setWidth(activity.getResources().getDimensionPixelOffset(
                ResUtils.getDimenId("m4399_ope_banner_width")))
                .setOffsetY(OperateCenter.getInstance().getConfig().isPortrait() &&
                        ActivityUtil.getRotation() == 0 ? 0 :
                        ScreenUtils.getStatusBarHeight(false, activity))
                .setAutoHide(true);

        return bubble;
    }
}
