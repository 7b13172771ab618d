/*
 * Drives the waiting screen shown after a payment. It picks an inquiry rule for the order's
 * channel and polls the status URL through an InquiryPoller. Once a second it shows how many
 * attempts remain. When the poller reports a final result, it writes that result into the shared
 * RechargeStatus and moves on to PayStatusFragment.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ArrayChecks;
import cn.m4399.operate.ChannelInfo;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.component.progress.ProgressCircle;

public class InquiryFragment extends AbsFullScreenFragment implements ResultCallback<Void> {
    private static final int TICK_INTERVAL_MS = 1000;

    private InquiryPoller poller;

    private RechargeStatus getPayStatusModel() {
        return RechargeManager.getInstance().getStatus();
    }

    /**
     * Returns false, leaving poller null, when the channel type has no rule or the status model
     * has no URL; otherwise the channel's retryCount becomes the poller's attempt budget.
     */
    @Override
    protected boolean initData() {
        ChannelInfo channelInfo = RechargeManager.getInstance().getOrder().getChannel();
        InquiryRule rule = InquiryRules.findRule(channelInfo.channelType);
        String url = getPayStatusModel().getUrl();
        if (rule != null && !TextUtils.isEmpty(url)) {
            poller = new InquiryPoller(channelInfo.retryCount, url, rule, this);
        }
        return poller != null;
    }

    @Override
    protected int getLayoutResId() {
        return ResUtils.getLayoutId("m4399_pay_order_inquiry_fragment");
    }

    @Override
    protected void initViews() {
        ImageView navReturn = (ImageView) findView(ResUtils.getIdId("m4399_nav_return"));
        navReturn.setVisibility(View.INVISIBLE);
        // 显示滚动的进度圈
        ProgressCircle.start((ImageView) findView(ResUtils.getIdId("m4399_progress_circle")),
                ResUtils.getColor(ResUtils.getColorId("m4399_color_progress")), 0);
        final TextView tipsView = (TextView) findView(ResUtils.getIdId("m4399_pay_inquiry_tips"));
        // Runs at once and then re-posts itself every TICK_INTERVAL_MS, so the tip follows the
        // poller's count as it drops; it relies on the poller that initData created.
        tipsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipsView.setText(ArrayChecks.format(
                        ResUtils.getStringId("m4399_pay_inquiry_tips_fmt"),
                        poller.getRemaining()));
                tipsView.postDelayed(this, TICK_INTERVAL_MS);
            }
        }, 0);
        poller.poll();
    }

    @Override
    public boolean interceptBack() {
        return true;
    }

    @Override
    public void onResult(OperationResult<Void> result) {
        // Code and message are written to the shared status model before the switch, so
        // PayStatusFragment can read them.
        getPayStatusModel().withCode(result.getCode()).withMessage(result.getMessage());
        start(new PayStatusFragment(), false);
    }
}
