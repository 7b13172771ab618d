/*
 * Holds one payment order as flat fields. A record is built either from a live PayContext plus the
 * signed-in account and operate config, or from a database cursor row. It can be turned back into
 * a positional value array or into an OrderFinished. A retry counter, slices, lives only in
 * memory: it starts at zero in both factories, and shouldRetry and isExhausted read it to space
 * out and cap repeated work on the record.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;

import cn.m4399.operate.AccountData;
import cn.m4399.operate.ChannelNames;
import cn.m4399.operate.ConfigResponse;
import cn.m4399.operate.ExcessInfo;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

/**
 * DB model stored in database.
 */
public final class OrderRecord {

    /**
     * Width of each band of slice counts in shouldRetry.
     */
    private static final int RETRY_STEP = 5;
    /**
     * isExhausted becomes true once slices passes this value, that is at 101.
     */
    private static final int MAX_SLICES = 100;

    public String userId;
    String userName;
    String serverId;
    String gameName;
    String gameUnion;
    int money;
    public String mark;
    public String commodity;
    String passThrough;
    int supportExcess;

    public String channelId;
    public int payable;
    public String payId;

    String couponId;
    String couponName;
    int couponAmount;

    String createAt;

    public int status;
    int deliverState;

    // 重试计数
    private int slices;

    /**
     * Reads the account and operate config from SdkContext at call time, so both must be
     * available. Money, commodity and pass-through come from the order; payable and payId come
     * from the context.
     */
    static OrderRecord fromPayContext(PayContext payContext) {
        OrderRecord record = new OrderRecord();

        AccountData user = SdkContext.getInstance().getAccountData();
        record.userId = user.uid;
        record.userName = user.username;
        record.serverId = user.serverId;

        ConfigResponse.OperateConfig config = SdkContext.getInstance().getOperateConfig();
        record.gameName = config.gameName;
        record.gameUnion = config.gameUnion;

        record.money = payContext.order.money();

        record.mark = payContext.getMark();
        record.commodity = payContext.order.commodity();
        record.passThrough = payContext.order.passthrough();
        record.supportExcess = payContext.order.supportExcess() ? 1 : 0;

        record.channelId = payContext.getChannelId();

        record.payable = payContext.getPayable();
        record.payId = payContext.getPayId();

        // Without a coupon, the coupon fields get empty strings and zero, never null.
        if (payContext.hasCoupon()) {
            Coupon coupon = payContext.getCoupon();
            record.couponId = coupon.couponId;
            record.couponName = coupon.couponName;
            record.couponAmount = coupon.quota;
        } else {
            record.couponId = "";
            record.couponName = "";
            record.couponAmount = 0;
        }

        // Stored as the decimal text of the creation time; RecordItem.formatTime parses it back as
        // milliseconds.
        record.createAt = String.valueOf(payContext.getCreateTime());

        // deliverState is not set here and stays 0.
        record.status = payContext.getStatus();

        return record;
    }

    static OrderRecord fromCursor(Cursor cursor) {
        OrderRecord record = new OrderRecord();
        // getColumnIndexOrThrow throws IllegalArgumentException if any named column is absent from
        // the cursor.
        record.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
        record.userName = cursor.getString(cursor.getColumnIndexOrThrow("userName"));
        record.serverId = cursor.getString(cursor.getColumnIndexOrThrow("serverId"));
        record.gameName = cursor.getString(cursor.getColumnIndexOrThrow("gameName"));
        record.gameUnion = cursor.getString(cursor.getColumnIndexOrThrow("gameUnion"));
        record.money = cursor.getInt(cursor.getColumnIndexOrThrow("money"));
        record.mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
        record.commodity = cursor.getString(cursor.getColumnIndexOrThrow("commodity"));
        record.passThrough = cursor.getString(cursor.getColumnIndexOrThrow("passThrough"));
        record.supportExcess = cursor.getInt(cursor.getColumnIndexOrThrow("supportExcess"));
        record.channelId = cursor.getString(cursor.getColumnIndexOrThrow("channelId"));
        record.payable = cursor.getInt(cursor.getColumnIndexOrThrow("payable"));
        record.payId = cursor.getString(cursor.getColumnIndexOrThrow("payId"));
        record.couponId = cursor.getString(cursor.getColumnIndexOrThrow("couponId"));
        record.couponName = cursor.getString(cursor.getColumnIndexOrThrow("couponName"));
        record.couponAmount = cursor.getInt(cursor.getColumnIndexOrThrow("couponAmount"));
        record.createAt = cursor.getString(cursor.getColumnIndexOrThrow("createAt"));
        record.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        record.deliverState = cursor.getInt(cursor.getColumnIndexOrThrow("deliverState"));
        return record;
    }

    /**
     * Retries on every slice below 5, then on a thinning subset: slices 5 to 9 use divisor 2 (6
     * and 8), 10 to 14 divisor 2 (10, 12, 14), 15 to 19 divisor 3 (15, 18), and 20 to 24 divisor 4
     * (20, 24). Scale 1 is raised to 2 because every count is divisible by 1.
     */
    boolean shouldRetry() {
        int scale = slices / RETRY_STEP;
        if (scale == 0) {
            return true;
        }
        if (scale == 1) {
            scale++;
        }
        return slices % scale == 0;
    }

    /**
     * Each call moves the record one step through shouldRetry's schedule.
     */
    void addSlice() {
        slices++;
    }

    boolean isExhausted() {
        return slices > MAX_SLICES;
    }

    synchronized int getSlices() {
        return slices;
    }

    /**
     * Values are positional: commodity comes before mark, unlike the field order, and deliverState
     * and slices are left out.
     */
    Object[] toValues() {
        return new Object[]{
                userId,
                userName,
                serverId,
                gameName,
                gameUnion,
                money,
                commodity,
                mark,
                passThrough,
                supportExcess,
                channelId,
                payable,
                payId,
                couponId,
                couponName,
                couponAmount,
                createAt,
                status
        };
    }

    /**
     * Builds a new FinishedOrder on each call.
     */
    public OrderFinished toOrderFinished() {
        return FinishedOrder.from(this);
    }

    @Override
    public String toString() {
        return "OrderRecord" +
                "{userId='" + userId + '\'' + ", userName='" + userName + '\'' +
                ", serverId='" + serverId + '\'' + ", gameName='" + gameName + '\'' +
                ", gameUnion='" + gameUnion + '\'' + ", money=" + money +
                ", mark='" + mark + '\'' + ", commodity='" + commodity + '\'' +
                ", passThrough='" + passThrough + '\'' +
                ", supportExcess=" + supportExcess + ", channelId='" + channelId + '\'' +
                ", payable=" + payable + ", payId='" + payId + '\'' +
                ", couponId='" + couponId + '\'' + ", couponName='" + couponName + '\'' +
                ", couponAmount=" + couponAmount + ", createAt='" + createAt + '\'' +
                ", status=" + status + ", slices=" + slices + '}';
    }

    private static class FinishedOrder extends OrderFinished {
        public FinishedOrder(int money, String mark) {
            super(money, mark);
        }

        /**
         * Copies the record's identity, amounts and coupon fields and looks up the channel name;
         * the excess flag and tip come from the current recharge config, not from the record's
         * supportExcess.
         */
        static FinishedOrder from(OrderRecord record) {
            final FinishedOrder toOrder = new FinishedOrder(record.money, record.mark);

            toOrder.userId = record.userId;
            toOrder.userName = record.userName;
            toOrder.serverId = record.serverId;
            toOrder.channelName = ChannelNames.lookup(record.channelId);
            toOrder.payable = record.payable;
            toOrder.payId = record.payId;
            toOrder.couponName = record.couponName;
            toOrder.couponAmount = record.couponAmount;
            toOrder.commodity = record.commodity;

            // 这里为订单历史提供超值优惠信息
            ExcessInfo excessInfo = RechargeManager.getInstance().getConfig().excessInfo;
            toOrder.supportExcess = excessInfo.supportExcess;
            toOrder.excessTip = excessInfo.excessTip;

            return toOrder;
        }
    }
}
