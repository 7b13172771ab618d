package cn.m4399.operate.recharge.channel;

/**
 * The page that a channel chip or the channel selection dialog tells which channel the user picked.
 */
public interface Channel {
	void onSelect(String channelId);
}
