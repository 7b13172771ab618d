/*
 * Money and mark are fixed at construction. The three optional fields are set through chainable
 * setters that return this.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * The game's recharge order: the money (yuan), the game's own order mark and an optional commodity name.
 */
public class Order {
	/**
	 * The length and character set a mark is measured against; the constructor only replaces a
	 * null mark with "".
	 */
	public static final int MARK_MAX_LENGTH = 32;
	public static final String MARK_CHARSETS =
		"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-|";

	private final int money;
	private final String mark;
	private String commodity;
	private boolean supportExcess;
	private String passthrough;

	public Order(int money, String mark) {
		this.money = money;
		this.mark = mark == null ? "" : mark;
	}

	public Order setCommodity(String commodity) {
		this.commodity = commodity;
		return this;
	}

	public Order setSupportExcess(boolean supportExcess) {
		this.supportExcess = supportExcess;
		return this;
	}

	public Order setPassthrough(String passthrough) {
		this.passthrough = passthrough;
		return this;
	}

	public int money() {
		return money;
	}

	public String mark() {
		return mark;
	}

	public String commodity() {
		return commodity;
	}

	/**
	 * Null and the empty string both count as no commodity.
	 */
	public boolean hasCommodity() {
		return !TextUtils.isEmpty(commodity);
	}

	public boolean supportExcess() {
		return supportExcess;
	}

	public String passthrough() {
		return passthrough;
	}

	@NonNull
	@Override
	public String toString() {
		// The excess flag and passthrough are left out of the text.
		return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity + "'}";
	}
}
