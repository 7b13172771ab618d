/*
 * Base fragment for the recharge pages. It loads the current order and asks PayPageFactory for the
 * page that matches the order's channel and the level passed in its arguments. It then drives that
 * page's RechargeHandler through resume and pause. On resume it continues the payment only while
 * the recharge activity is on top, polls every two seconds otherwise, and sends the result to an
 * inquiry page or a status page.
 */
package cn.m4399.operate.recharge.channel;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.PayPage;
import cn.m4399.operate.RechargeHandler;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.recharge.status.RechargeStatus;

/**
 * The fragment for recharge.
 */
public abstract class AbsPayFragment extends AbsFullScreenFragment {
    /**
     * Argument key that holds ENTRY_LEVEL or CHANNEL_LEVEL; when it is absent the entry level is
     * used.
     */
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    PayPage payPage;
    PayContext payInfo;

    @Override
    protected boolean initData() {
        payInfo = RechargeManager.getInstance().getOrder();

        payPage = new PayPageFactory().createPayPage(payInfo.getChannelId(),
                getArguments().getInt(KEY_FRAGMENT_LEVEL, PayPageFactory.ENTRY_LEVEL));

        // The page is null when the factory has no mapping for this channel id at this level, and
        // initData then reports failure.
        return payPage != null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bail out if the SDK state is broken or the activity is gone.
        if (RechargeManager.getInstance().isStateBroken()
                || !ActivityUtils.isAlive(getActivity())) {
            Logger.error("ERROR: sdk object destroyed or activity invalid...");
            ToastUtils.show(ResUtils.getStringId("m4399_error_broken_state"));

            return;
        }

        RechargeHandler handler = payPage.getHandler();
        if (handler == null || !ActivityUtils.isAlive(getActivity())) {
            return;
        }

        // Only resume the payment when the recharge activity is on top,
        // otherwise check again later.
        ActivityManager am = (ActivityManager) getActivity()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        if (cn.getClassName().equals(RechargeActivity.class.getName())) {
            handler.resume(new ResultCallback<RechargeStatus>() {
                @Override
                public void onResult(OperationResult<RechargeStatus> result) {
                    onPayResult(result);
                }
            });
        } else {
            // Runs this whole check again after 2000 ms, and keeps rescheduling until
            // RechargeActivity is on top or one of the early returns above ends it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onResume();
                }
            }, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        RechargeHandler handler = payPage.getHandler();
        if (handler != null) {
            handler.hideLoading();
        }
    }

    protected void onPayResult(OperationResult<?> result) {
        Logger.debug("*************: %s", result);

        // Channel "0" never goes to the inquiry page. For any other channel a success leads to an
        // inquiry, and every failure goes straight to the status page.
        if (result.isSuccess() && !"0".equals(payInfo.getChannelId())) {
            start(new InquiryFragment(), false);
        } else {
            start(new PayStatusFragment(), false);
        }
    }
}
