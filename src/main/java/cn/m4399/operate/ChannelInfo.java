/*
 * Reads one entry of a pay config's channel map into immutable fields, where each absent key falls
 * back to a default, another key or the channel id.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * One channel of pay config's "pay_channels", keyed by its id.
 */
public class ChannelInfo {
	public final String id;
	public final int order;
	public final int rank;
	public final String name;
	public final String channelName;
	public final String iconUrl;
	public final String tag;
	public final boolean inMaintenance;
	public final String channelType;
	public final int retryCount;
	public final boolean maintained;
	public final String maintainTip;
	public final String content;
	private final boolean supportExcess;

	/**
	 * Fallbacks chain: a missing rank takes order, a missing name takes the id, a missing
	 * channel_name takes the resolved name, a missing type takes the id, and retry defaults to 3.
	 * For example, {"order":2} with id "39" gives rank 2 and both names "39". A key that is
	 * present but holds an empty string keeps that empty string.
	 */
	public ChannelInfo(String id, JSONObject data) {
		this.id = id;
		order = data.optInt("order");
		rank = data.optInt("rank", order);
		name = data.optString("name", id);
		channelName = data.optString("channel_name", name);
		iconUrl = data.optString("icon");
		tag = data.optString("tag");
		maintained = data.optInt("maintain") == 1;
		// inMaintenance and maintained always hold the same value: whether maintain equals 1.
		inMaintenance = maintained;
		maintainTip = data.optString("maintain_tip");
		channelType = data.optString("type", id);
		retryCount = data.optInt("retry", 3);
		content = data.optString("content");
		supportExcess = data.optInt("support_excess") == 1;
	}

	public boolean supportExcess() {
		return supportExcess;
	}

	@NonNull
	@Override
	public String toString() {
		return "Channel{" + id + ", " + name + ", order=" + order + ", rank=" + rank
			+ (maintained ? ", maintained" : "") + '}';
	}
}
