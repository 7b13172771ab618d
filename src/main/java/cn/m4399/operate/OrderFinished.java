/*
 * Money and mark are fixed at construction. Every other field is public and mutable, filled in
 * after the object is built.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * A paid order handed to the game's goods-delivery listener.
 */
public class OrderFinished {
	public final int money;
	public final String mark;
	public String userId;
	public String userName;
	public String serverId;
	public String channelName;
	public int payable;
	public String payId;
	public String couponName;
	public int couponAmount;
	public String commodity;
	public boolean supportExcess;
	public String excessTip;

	public OrderFinished(int money, String mark) {
		this.money = money;
		this.mark = mark;
	}

	@NonNull
	@Override
	public String toString() {
		// Only money, mark, payId, channel and payable appear; user, coupon and excess fields are
		// left out.
		return "OrderFinished{money=" + money + ", mark='" + mark + "', payId='" + payId
			+ "', channel='" + channelName + "', payable=" + payable + '}';
	}
}
