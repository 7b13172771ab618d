package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * Display name of a channel id, from the pay config; the id itself when the config has no such channel.
 */
public class ChannelNames {
	public static String lookup(String channelId) {
		PayConfig config = RechargeManager.getInstance().getConfig();
		ChannelInfo info = config == null ? null : config.findChannel(channelId);
		return info == null ? channelId : info.channelName;
	}
}
