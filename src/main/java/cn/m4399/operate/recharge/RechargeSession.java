/*
 * Holds the recharge resources tied to the current user: config, coupons, balance cache and order
 * history. setConfig stores the config, observes account changes and loads history for a user who
 * is already valid. update follows account changes: a first login loads history, an empty uid
 * clears it, and a different uid switches to the new user. A history browser exists only once a
 * delivering listener is set. Config must be assigned before any history load, because
 * OrderHistory reads config.orderLifetime.
 */
package cn.m4399.operate.recharge;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.recharge.coupon.CouponRepository;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.history.OrderHistoryBrowser;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 1、充值配置<br/>
 * 2、优惠券<br/>
 * 3、余额<br/>
 * 4、充值记录<br/>
 * 5、用户<br/>
 */
class RechargeSession implements Observer {

    private final AmountFetcher    balanceRequester = new AmountFetcher();
    private final CouponRepository couponManager    = new CouponRepository();
    PayConfig             config;
    OrderHistory          orderHistory;
    OrderHistoryBrowser   orderHistoryBrowser;
    private OperateCenter.OnDeliveringGoodsListener deliveringListener;
    private String                    userId;

    public RechargeSession() {
    }

    private void loadHistory(String userId) {
        // 加载充值历史记录
        this.userId = userId;
        // config must be non-null here. Both callers guarantee it: setConfig assigns it first, and
        // update can only run after setConfig has registered the observer.
        orderHistory = new OrderHistory(this.userId, config.orderLifetime);
        // Without a delivering listener only the history is loaded. Any existing browser is not
        // stopped here, so setDeliveringGoodsListener clears history before calling this.
        if (deliveringListener != null) {
            orderHistoryBrowser = new OrderHistoryBrowser(deliveringListener);
            orderHistoryBrowser.start();
        }
    }

    private void clearHistory() {
        // 用户已登出，清除充值记录和余额缓存
        userId = null;
        orderHistory = null;
        if (orderHistoryBrowser != null) {
            orderHistoryBrowser.stop();
            orderHistoryBrowser = null;
        }
        // Clearing the balance cache on logout keeps the next user from seeing the old balance.
        balanceRequester.clearCache();
    }

    private void switchUser(String newUserId) {
        this.userId = newUserId;
        orderHistory = new OrderHistory(this.userId, config.orderLifetime);
        if (deliveringListener != null) {
            if (orderHistoryBrowser != null) {
                // The old browser is stopped before its replacement starts, so only one runs per
                // user.
                orderHistoryBrowser.stop();
            }
            orderHistoryBrowser = new OrderHistoryBrowser(deliveringListener);
            orderHistoryBrowser.start();
        }
        // 如果更换了用户，清除充值余额缓存
        balanceRequester.clearCache();
    }

    void setConfig(JSONObject config) {
        this.config = new PayConfig(config);

        // Registration comes after the config is assigned, so update always has a config for
        // loadHistory.
        SdkContext.getInstance().observeAccount(this);
        AccountData account = SdkContext.getInstance().getAccount();
        if (account.isValid()) {
            // 充值配置后加载充值记录
            // 保证 config 变量有值，loadHistory 会用到
            loadHistory(account.uid);
        }
    }

    void setDeliveringGoodsListener(@NonNull OperateCenter.OnDeliveringGoodsListener goodsListener) {
        deliveringListener = goodsListener;
        AccountData account = SdkContext.getInstance().getAccount();
        // Example: a listener set before setConfig is only stored; setConfig's later loadHistory
        // then starts the browser with it.
        if (config != null && account.isValid()) {
            clearHistory();
            loadHistory(account.uid);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof AccountData) {
            AccountData account = (AccountData) arg;
            // Example: userId null and uid "123" loads history; uid "" clears it; userId "123" and
            // uid "456" switches users; the same uid does nothing. Arguments other than
            // AccountData are ignored.
            if (this.userId == null && !TextUtils.isEmpty(account.uid)) {
                loadHistory(account.uid);
            } else if (TextUtils.isEmpty(account.uid)) {
                // user got logged out
                clearHistory();
            } else if (!TextUtils.equals(account.uid, this.userId)) {
                switchUser(account.uid);
            }
        }
    }

    boolean isConfigValid() {
        // Valid means present and not empty, the same test OrderValidator applies.
        return config != null && !config.isEmpty();
    }

    AmountFetcher getBalanceRequester() {
        return balanceRequester;
    }

    CouponRepository getCouponManager() {
        return couponManager;
    }
}
