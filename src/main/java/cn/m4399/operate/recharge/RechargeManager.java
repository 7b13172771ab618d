/*
 * Coordinates one recharge at a time through a single shared instance. recharge validates the
 * order and builds a PayContext, then runs PayRequest, PrepareCallback, balance, coupons and
 * ChannelCallback. That chain ends in startChannel, which opens RechargeActivity with
 * ChannelFragment. finishRecharge reports from the stored status, while finishWithResult reports a
 * given result. Both null the listener and clear the recharging flag, so each listener is called
 * at most once. Shared resources live in RechargeSession.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ChannelInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponRepository;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.history.OrderHistoryBrowser;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * 充值管理类，用于管理一个充值过程，是充值的入口。
 * <p>
 * 共享的充值资源（配置、优惠券、余额、充值记录）由 {@link RechargeSession} 持有，
 * 当前充值的数据保存在当前类的成员中，充值结束再清理。
 */
public class RechargeManager {

    public static final int    RESULT_ERROR         = -1;
    private static final RechargeManager INSTANCE    = new RechargeManager();
    /**
     * Held by the single instance, so the session and its caches outlive individual recharges.
     */
    final                RechargeSession session     = new RechargeSession();
    /**
     * True from a recharge call until it finishes or is cancelled; while true, a second recharge
     * call is refused.
     */
    private              boolean         recharging;
    //  当前该充值的订单信息
    private              PayContext      rechargeOrder;

    private RechargeStatus status;
    private OperateCenter.OnRechargeFinishedListener finishedListener;

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reached from ChannelCallback once coupons have loaded. With no usable channel it finishes
     * with status 5. Otherwise it stores the channel and its coupon, sets a processing status with
     * code -1 and opens the channel page.
     */
    void startChannel(Activity activity) {
        String channel = findAvailableChannel();
        if (channel == null) {
            status = new RechargeStatus(5)
                    .setDetails(ResUtils.getStringId("m4399_pay_error_no_available_channel"));
            // finishRecharge also records the order as pending if it was created and not
            // successful.
            finishRecharge();
        } else {
            rechargeOrder.setChannel(channel);
            rechargeOrder.setCouponId(findCouponId(channel));
            status = new RechargeStatus(-1)
                    .setDetails(ResUtils.getStringId("m4399_pay_status_processing_details"))
                    .setTips(ResUtils.getStringId("m4399_pay_status_processing_tips"));

            AbsActivity.with(activity, RechargeActivity.class)
                    .fragment(ChannelFragment.class)
                    .start();
        }
    }

    /**
     * 选择渠道
     *
     * @return 可用的充值渠道，没有可用渠道时返回 null
     */
    private String findAvailableChannel() {
        List<ChannelInfo> channels = getConfig().getChannels();

        // 优先使用推荐渠道
        String recommendChannel = RechargeNotifier.getRecommendedChannel(channels.get(0).id);
        // The recommended channel is looked up by the first configured channel's id and used only
        // if this order accepts it. Otherwise the first available channel is taken in configured
        // order.
        if (StringUtils.isNotEmpty(recommendChannel)) {
            if (rechargeOrder.isChannelAvailable(recommendChannel)) {
                return recommendChannel;
            }
        }
        for (ChannelInfo channel : channels) {
            if (rechargeOrder.isChannelAvailable(channel.id)) {
                return channel.id;
            }
        }
        return null;
    }

    public void setConfig(JSONObject config) {
        session.setConfig(config);
    }

    public void setDeliveringGoodsListener(@NonNull OperateCenter.OnDeliveringGoodsListener goodsListener) {
        session.setDeliveringGoodsListener(goodsListener);
    }

    public void recharge(Activity activity, Order rechargeOrder,
            OperateCenter.OnRechargeFinishedListener callback) {
        Logger.debug("*****************: %s, %s", recharging, rechargeOrder);
        if (null == callback) {
            Logger.error("Example Operate SDK: recharge callback CANNOT be null!");
            return;
        }
        // The repeat call is reported to the new callback with code 5; the running recharge and
        // its listener are untouched.
        if (recharging) {
            callback.onRechargeFinished(false, 5, ResUtils.getStringById(
                    ResUtils.getStringId("m4399_pay_error_repeat_call")));
            return;
        }

        // Prepare recharge order and callback.
        PayContext payContext = this.rechargeOrder = PayContext.from(rechargeOrder);
        // Order, listener and flag are set before validation so that validator failures reach this
        // callback through finishWithResult. That same call also clears the flag.
        this.finishedListener = callback;
        recharging = true;

        // The failure was already reported by the validator, and recharging is false again at this
        // point.
        if (!new OrderValidator().validate(rechargeOrder, getConfig(), activity)) {
            return;
        }
        payContext.setCurrency(getConfig().currency);
        ProgressDialog dialog = ProgressDialog
                .show(activity, ResUtils.getStringId("m4399_ope_loading"));

        // The raw Order is sent and signed, not the PayContext.
        new PayRequest().requestPay(rechargeOrder, new PrepareCallback(this, rechargeOrder,
                dialog, activity));
    }

    /**
     * Returns the id of the first coupon applicable to the channel, or "" when none applies. It
     * reads the current PayContext, so it is meant for use during a recharge.
     */
    public String findCouponId(final String payChannel) {
        List<Coupon> filtered = getCouponList().filter(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon e) {
                return rechargeOrder.isCouponApplicable(payChannel, e);
            }
        });

        return filtered.size() > 0 ? filtered.get(0).couponId : "";
    }

    /**
     * 取消充值，调用方 {@link RechargeActivity#finish()}
     */
    public void cancel() {
        // Acts only during a recharge: it reports cancellation as status 1, then drops the status
        // and order. finishRecharge has already cleared the flag and listener by then.
        if (recharging) {
            status = new RechargeStatus(1)
                    .setDetails(ResUtils.getStringId("m4399_pay_status_cancelled_details"));

            finishRecharge();

            recharging = false;
            status = null;
            rechargeOrder = null;
        }
    }

    /**
     * Reads status.isSuccess(), so every caller sets status first, as startChannel, cancel and
     * checkBrokenState do.
     */
    public synchronized void finishRecharge() {
        Logger.debug("*****************: %s, %s, %s, %s", recharging, rechargeOrder, status,
                (finishedListener == null));
        if (recharging) {
            // An order that was created but did not succeed goes into the pending store with its
            // id, channel and money.
            if (!status.isSuccess() && rechargeOrder.isOrderCreated()) {
                // 未成功的订单加入记录
                getOrder().getPendingStore().add(rechargeOrder.getOrderId(), rechargeOrder.getChannel(),
                        rechargeOrder.getMoney());
            }

            if (null != finishedListener) {
                finishedListener.onRechargeFinished(status.isSuccess(), status.code,
                        status.message);
                finishedListener = null;
            }
            recharging = false;
        }
    }

    /**
     * 完成充值过程
     *
     * @param result 充值结果及消息
     */
    synchronized void finishWithResult(OperationResult<Void> result) {
        // Unlike finishRecharge, this neither records a pending order nor reads or changes status.
        Logger.debug("+++++++++++++++++: %s, %s, %s", recharging, rechargeOrder, result,
                (finishedListener == null));
        if (recharging) {
            if (null != finishedListener) {
                finishedListener.onRechargeFinished(result.isSuccess(), result.getCode(),
                        result.getMessage());
                finishedListener = null;
            }
            recharging = false;
        }
    }

    /**
     * Returns true after toasting, finishing with status 5 and closing the activity; the caller
     * should stop there. The message comes from resources when a context exists, and otherwise is
     * a fixed English string.
     */
    public boolean checkBrokenState(FragmentActivity activity) {
        // Defenses for broken recharge state, ensure recharge session parameters valid.
        if (isStateBroken()) {
            String errorMessage = "Example Operate sdk: state broken";
            final Context context = OperateSdk.getContext();
            if (context != null) {
                errorMessage = context.getString(ResUtils.getStringId("m4399_error_broken_state"));
            }
            ToastUtils.show(errorMessage);
            status = new RechargeStatus(5).setMessage(errorMessage);
            finishRecharge();

            if (ActivityUtils.isValid(activity)) {
                activity.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * If the activity is RechargeActivity, its finish calls cancel. That is then a no-op because
     * finishWithResult has already cleared recharging.
     */
    public void abort(FragmentActivity activity, int errorCode) {
        ToastUtils.show(errorCode);
        finishWithResult(
                new OperationResult<Void>(OperationResult.CODE_FAILED, false, errorCode));

        if (ActivityUtils.isValid(activity)) {
            activity.finish();
        }
    }

    /**
     * 充值数据是否损坏：SDK 未初始化、订单不存在、用户无效或充值配置无效。
     *
     * @return 如果损坏，返回 true， 否则 false。
     */
    public boolean isStateBroken() {
        SdkContext context = SdkContext.getInstance();

        // Any one of the four conditions marks the state broken.
        return !context.isInitialized()
                || rechargeOrder == null || rechargeOrder.order == null
                || !context.getAccount().isValid()
                || !session.isConfigValid();
    }

    public PayConfig getConfig() {
        return session.config;
    }

    public PayContext getOrder() {
        return rechargeOrder;
    }

    public RechargeStatus getStatus() {
        // With no stored status, a new "unknown failure" status with code 9 is built on each call.
        return status == null ? new RechargeStatus(9)
                .setDetails(ResUtils.getStringId("m4399_pay_status_failed_details_unknown"))
                : status;
    }

    public OrderHistory getOrderHistory() {
        synchronized (session) {
            return session.orderHistory;
        }
    }

    public OrderHistoryBrowser getOrderHistoryBrowser() {
        return session.orderHistoryBrowser;
    }

    public CouponRepository getCouponList() {
        return session.getCouponManager();
    }

    public double getBalance() {
        return session.getBalanceRequester().getAmount();
    }

    public void queryBalance(ResultCallback<Double> callback) {
        session.getBalanceRequester().requestAmount(callback);
    }

    /**
     * Only clears the cached balance; nothing is fetched here.
     */
    public void refreshBalance() {
        session.getBalanceRequester().clearCache();
    }
}
