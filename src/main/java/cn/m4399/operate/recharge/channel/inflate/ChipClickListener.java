/*
 * Handles chip taps: the select entry opens a dialog over the model's overflow ranks, and any
 * other item selects the rank at that position in the display list.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.channel.Channel;

class ChipClickListener implements ChipGroup.ItemClickListener {
    final ChannelCouponInflater owner;
    final Activity activity;
    final ChannelCouponInflater.ChipRankModel model;
    final ChipGroup group;
    final View view;
    final Channel channel;

    ChipClickListener(
            ChannelCouponInflater owner,
            Activity activity, ChannelCouponInflater.ChipRankModel model, ChipGroup chipGroup,
            View layout, Channel channel) {
        this.owner = owner;
        this.activity = activity;
        this.model = model;
        this.group = chipGroup;
        this.view = layout;
        this.channel = channel;
    }

    @Override
    public void onItemClick(ChipGroup parent, View view, int position) {
        if (view.getId() == ResUtils.getIdId("m4399_pay_chip_select_entry")) {
            final ChannelSelectionDialog channelSelector =
                    new ChannelSelectionDialog(
                            this, this.activity, model.getOthers());
            channelSelector.show();
        } else {
            // position must index displayList(), so the chip group's order has to match it; unlike
            // the dialog, tapping the current chip still reselects it and looks the coupon id up
            // again.
            ChannelRank channelRank = model.displayList().get(position);
            // The pay context is updated before the channel is notified.
            owner.selectChannel(this.activity, this.view, channelRank, channel);
            channel.onSelect(channelRank.firstLeaf());
        }
    }
}
