/*
 * Holds one recharge's mutable state, built from an Order by from(). Setting the channel id looks
 * its info up in RechargeManager's pay config. Coupons are resolved from RechargeManager's coupon
 * list on every call, so both depend on RechargeManager's state at call time. Many getters are
 * aliases: getParam and getPayType return the channel id, getPayId returns the order id, and
 * getAmount and getMoney return the order's money.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.history.OrderHistoryBrowser;

/**
 * The running recharge: the game's order, the chosen channel and coupon, the parameters the pages collect
 * (card serial and password) and the ids the server gives the order.
 */
public class PayContext {
	public final Order order;
	/**
	 * Filled by putParam; getPayParams hands out a copy with the coupon added.
	 */
	public final Map<String, String> extraParams = new HashMap<>();
	public ChannelInfo channel;
	private String channelId;
	/**
	 * Kept as "", never null, by setCouponId; empty means no coupon.
	 */
	private String couponId = "";
	private String orderNo;
	/**
	 * Empty until the server's order id is set; isOrderCreated tests this.
	 */
	private String orderId = "";
	private CurrencyInfo currency;
	/**
	 * Epoch milliseconds at the moment the context was built.
	 */
	private final long createTime = System.currentTimeMillis();
	private Payer payer;

	/**
	 * Issues the order number for a mark; without one the game's mark is the order number.
	 */
	public interface Payer {
		void requestOrder(String mark, Map<String, String> params, ResultCallback<String> callback);
	}

	public interface Analytics {
		void report(String mark, int money, String detail);
	}

	private PayContext(Order order) {
		this.order = order;
	}

	public static PayContext from(Order order) {
		return new PayContext(order);
	}

	public Order getOrder() {
		return order;
	}

	private PayConfig config() {
		return RechargeManager.getInstance().getConfig();
	}

	// ---- channel
	public ChannelInfo getChannel() {
		return channel;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
		// Re-resolved on each call; with no pay config, channel becomes null while channelId keeps
		// the id.
		this.channel = config() == null ? null : config().findChannel(channelId);
	}

	public void setChannel(String channelId) {
		setChannelId(channelId);
	}

	public String getParam() {
		return channelId;
	}

	public String getType() {
		// Falls back to the raw id when no channel info was resolved.
		return channel == null ? channelId : channel.channelType;
	}

	public String getPayType() {
		return channelId;
	}

	public boolean isChannelSupported(String id) {
		ChannelInfo info = config() == null ? null : config().findChannel(id);
		// An id passes only if the config knows it, ChannelRegistry supports it and it is not
		// under maintenance.
		return info != null && ChannelRegistry.isSupported(id) && !info.maintained;
	}

	public boolean isChannelAvailable(String id) {
		return isChannelSupported(id);
	}

	public void setCurrency(CurrencyInfo currency) {
		this.currency = currency;
	}

	// ---- money
	public int getMoney() {
		return order.money();
	}

	public int getAmount() {
		return order.money();
	}

	/**
	 * The money less the chosen coupon's quota.
	 */
	public int getPayable() {
		Coupon coupon = getCoupon();
		// Clamped at zero: money 10 with coupon quota 15 gives 0, and with quota 3 gives 7.
		return coupon == null ? getAmount() : Math.max(0, getAmount() - coupon.quota);
	}

	public AmountInfo getAmountInfo() {
		// The amount is fixed unless the order allows excess payment.
		return new AmountInfo(!order.supportExcess());
	}

	public static class AmountInfo {
		private final boolean fixed;

		AmountInfo(boolean fixed) {
			this.fixed = fixed;
		}

		public boolean isFixed() {
			return fixed;
		}
	}

	public Goods getGoods() {
		return new Goods();
	}

	public class Goods {
		public String getName() {
			if (order.hasCommodity()) return order.commodity();
			// Without currency info the rate is 1 and no unit follows, so money 6 gives "6"; with
			// rate 10 and unit name X it gives "60X".
			int rate = currency == null ? 1 : currency.rate;
			return (order.money() * rate) + (currency == null ? "" : currency.name);
		}
	}

	// ---- coupons
	public void setCouponId(String couponId) {
		// Null is stored as "", so getCoupon only has to test for emptiness.
		this.couponId = couponId == null ? "" : couponId;
	}

	public String getCouponId() {
		return couponId;
	}

	public Coupon getCoupon() {
		// Looked up on each call, so a coupon gone from the list yields null even while its id is
		// still set.
		return TextUtils.isEmpty(couponId) ? null : RechargeManager.getInstance().getCouponList().find(couponId);
	}

	public boolean hasCoupon() {
		return getCoupon() != null;
	}

	public boolean matchesChannel(String channelId, Coupon coupon) {
		// An empty channel list means any channel. Otherwise commas wrap both sides so only whole
		// entries match: list "1,12" matches "12" but not "2".
		return TextUtils.isEmpty(coupon.channels) || ("," + coupon.channels + ",").contains("," + channelId + ",");
	}

	public boolean matchesAmount(int amount, Coupon coupon) {
		return amount >= coupon.minRecharge;
	}

	public boolean isCouponApplicable(String channelId, Coupon coupon) {
		// Status 1 plus both matches; the order's full money, not the payable, is checked against
		// the minimum.
		return coupon.status == 1 && matchesChannel(channelId, coupon) && matchesAmount(getAmount(), coupon);
	}

	// ---- order ids and parameters
	public String getMark() {
		// A non-empty server order number takes the place of the game's mark.
		return TextUtils.isEmpty(orderNo) ? order.mark() : orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId == null ? "" : orderId;
	}

	public void setOrderNumber(String orderNumber) {
		setOrderId(orderNumber);
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPayId() {
		return orderId;
	}

	public boolean isOrderCreated() {
		return !TextUtils.isEmpty(orderId);
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getStatus() {
		// Reads RechargeManager's current status, not anything kept in this context.
		return RechargeManager.getInstance().getStatus().code;
	}

	public void putParam(String key, CharSequence value) {
		// A null value is stored as the text "null".
		extraParams.put(key, String.valueOf(value));
	}

	/**
	 * The channel's own parameters, with the chosen coupon.
	 */
	public Map<String, String> getPayParams() {
		Map<String, String> params = new HashMap<>(extraParams);
		// coupon_id is added only while the coupon still resolves.
		if (hasCoupon()) params.put("coupon_id", couponId);
		return params;
	}

	/**
	 * What the coupon list is asked for: the order's money and channel.
	 */
	public Map<String, String> getOrderParams() {
		Map<String, String> params = new HashMap<>();
		params.put("money", String.valueOf(getAmount()));
		// A channel id not yet set is sent as the text "null".
		params.put("pay_type", String.valueOf(channelId));
		return params;
	}

	public String getPayDetail() {
		// Channel 5 with order id 123 gives "5:123".
		return channelId + ":" + orderId;
	}

	public boolean isValid() {
		return payer != null;
	}

	public Payer getPayer() {
		return payer;
	}

	public boolean isAuthRequired() {
		return false;
	}

	public Analytics getAnalytics() {
		return new Analytics() {
			@Override
			public void report(String mark, int money, String detail) {
				// Only logs the details at debug level.
				Logger.debug("pay after real-name: %s, %s, %s", mark, money, detail);
			}
		};
	}

	/**
	 * An order that ended unpaid: the goods-delivery watcher keeps asking about it.
	 */
	public PendingStore getPendingStore() {
		return new PendingStore();
	}

	public class PendingStore {
		public void add(String orderId, ChannelInfo channel, int money) {
			// The arguments serve the log line alone. The whole context is what is added, and
			// nothing is added when RechargeManager has no browser.
			OrderHistoryBrowser browser = RechargeManager.getInstance().getOrderHistoryBrowser();
			Logger.debug("pending order %s (%s, %s)", orderId, channel, money);
			if (browser != null) browser.add(PayContext.this);
		}
	}

	@NonNull
	@Override
	public String toString() {
		return "PayContext{" + order + ", channel=" + channelId + ", coupon=" + couponId + ", orderId=" + orderId + '}';
	}
}
