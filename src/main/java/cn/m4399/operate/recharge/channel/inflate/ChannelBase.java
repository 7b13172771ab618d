package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

/**
 * An entry that a channel chip or a row of the channel selection dialog shows.
 */
abstract class ChannelBase {
	protected abstract void bindView(View view);
}
