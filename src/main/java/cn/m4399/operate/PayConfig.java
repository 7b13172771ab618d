/*
 * Builds payment configuration from a JSON object. Currency and excess info are parsed by their
 * own classes, and the help URL and order lifetime are read as plain fields. Channels are read
 * from the pay_channels object, keeping an entry only if ChannelRegistry supports its key and its
 * value is an object. The kept channels are sorted by ascending order; findChannel and getChannels
 * then read them.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PayConfig {
	public final CurrencyInfo currency;
	public final ExcessInfo excessInfo;
	public final String helpForumsUrl;
	public final int orderLifetime;
	private final List<ChannelInfo> channelList = new ArrayList<>();

	public PayConfig(JSONObject data) {
		this.currency = new CurrencyInfo(data);
		this.excessInfo = new ExcessInfo(data);
		this.helpForumsUrl = data.optString("help_forums_url");
		// A missing pay_order_lifetime falls back to 48.
		this.orderLifetime = data.optInt("pay_order_lifetime", 48);

		JSONObject payChannels = data.optJSONObject("pay_channels");
		if (payChannels != null) {
			Iterator<String> keys = payChannels.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject channelObject = payChannels.optJSONObject(key);
				if (ChannelRegistry.isSupported(key) && channelObject != null) {
					channelList.add(new ChannelInfo(key, channelObject));
				}
			}

			// JSON key iteration order is not fixed, so sorting gives a stable channel order;
			// Collections.sort is stable, so channels with equal order keep their iteration order.
			Collections.sort(channelList, new Comparator<ChannelInfo>() {
				@Override
				public int compare(ChannelInfo o1, ChannelInfo o2) {
					return o1.order - o2.order;
				}
			});
		}
	}

	/**
	 * Also true when pay_channels is missing or no channel in it is supported.
	 */
	public boolean isEmpty() {
		return channelList.size() == 0;
	}

	public ChannelInfo findChannel(String channel) {
		// Linear search that returns the first channel whose id matches, or null.
		for (ChannelInfo info : channelList) {
			if (info.id.equals(channel)) {
				return info;
			}
		}
		return null;
	}

	public List<ChannelInfo> getChannels() {
		// The internal list itself is returned, so changes a caller makes show up in this config.
		return channelList;
	}

	@NonNull
	@Override
	public String toString() {
		return "PayConfig {" +
			"\n\tcurrency=" + currency +
			"\n\thelpForumsUrl='" + helpForumsUrl + '\'' +
			"\n\torderLifetime=" + orderLifetime +
			"\n\tchannelList=" + TextUtils.join("\n\t", channelList) +
			"\n\t}";
	}
}
