/*
 * Overflow channel picker that reaches back through its ChipClickListener to update the chip
 * model, chip group, pay context and channel.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;

import java.util.List;

class ChannelSelectionDialog extends ChannelSelector {
    final ChipClickListener chipListener;

    ChannelSelectionDialog(
            ChipClickListener chipListener, Activity activity,
            List<ChannelRank> channelRanks) {
        super(activity, channelRanks);
        this.chipListener = chipListener;
    }

    @Override
    protected void onChannelSelected(ChannelRank rank) {
        // Picking the rank that already holds the current channel id changes nothing; the dialog
        // is dismissed either way.
        if (!rank.hasLeaf(this.chipListener.owner.getPayContext().getChannelId())) {
            // The chip group redraws only when the model's selected rank number changes.
            if (this.chipListener.model.select(rank)) {
                this.chipListener.group.showSelected(rank);
            }
            this.chipListener.owner.selectChannel(chipListener.activity,
                    chipListener.view, rank, chipListener.channel);
            this.chipListener.channel.onSelect(rank.firstLeaf());
        }
        dismiss();
    }
}
