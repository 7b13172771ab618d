package cn.m4399.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The pay channels this SDK has a handler and a page for.
 */
public class ChannelRegistry {
	private static final Set<String> CHANNELS = new HashSet<>(Arrays.asList(
		"0", "39", "54", "77", "126", "136", "222", "160", "161", "162", "163"));

	public static boolean isSupported(String channel) {
		return CHANNELS.contains(channel);
	}
}
