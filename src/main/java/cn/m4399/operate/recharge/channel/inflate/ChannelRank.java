/*
 * Holds one chip: a channel's display data plus the set of channel ids merged from entries sharing
 * its rank. Support and maintenance are judged across those ids, and the chip binds its name and
 * icon into a view.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ChannelInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.HashSet;
import java.util.Set;

class ChannelRank extends ChannelBase implements Comparable<ChannelRank> {
    private final String channelId;
    public final String name;
    public final String iconUrl;
    public final int rank;
    public final String tag;
    final boolean defaultOne;
    boolean inMaintenance;
    /**
     * Channel ids covered by this chip, starting with its own id; a HashSet, so iteration does not
     * follow insertion order.
     */
    private final Set<String> leaves;

    public ChannelRank(ChannelInfo channelInfo, String defaultChannel) {
        this.leaves = new HashSet<>();
        this.channelId = channelInfo.id;
        this.name = channelInfo.name;
        this.iconUrl = channelInfo.iconUrl;
        this.rank = channelInfo.rank;
        this.tag = channelInfo.tag;
        this.inMaintenance = channelInfo.inMaintenance;

        this.leaves.add(this.channelId);
        // Only the constructing channel's id is compared, so a default channel merged in later
        // leaves defaultOne false.
        this.defaultOne = this.channelId.equals(defaultChannel);
    }

    private boolean isLeafSupported(String leaf) {
        return RechargeManager.getInstance().getOrder().isChannelSupported(leaf);
    }

    public void merge(ChannelInfo info) {
        this.leaves.add(info.id);
        // Maintenance stays true only while every merged channel is in maintenance; one active
        // channel clears it.
        this.inMaintenance = inMaintenance && info.inMaintenance;
    }

    public boolean hasLeaf(String id) {
        return leaves.contains(id);
    }

    /**
     * True as soon as any leaf is supported by the current order in RechargeManager.
     */
    public boolean isSupported() {
        for (String leaf : leaves) {
            if (isLeafSupported(leaf)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whichever id the set's iterator yields first; with a single leaf that is the chip's
     * own id.
     */
    public String firstLeaf() {
        return leaves.iterator().next();
    }

    public boolean isInMaintenance() {
        return inMaintenance;
    }

    @Override
    public int compareTo(@NonNull ChannelRank o) {
        // Orders by rank number, e.g. rank 2 against rank 5 gives -3, so the lower rank sorts
        // first.
        return rank - o.rank;
    }

    @Override
    protected void bindView(View view) {
        ((TextView) view.findViewById(ResUtils.getIdId("chip_name"))).setText(name);
        ((NetworkImageView) view.findViewById(ResUtils.getIdId("chip_ico"))).setImageUrl(iconUrl);
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelRank{" +
                "id='" + channelId + '\'' +
                ", name='" + name + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", rank=" + rank +
                ", inMaintenance=" + inMaintenance +
                ", supported=" + isSupported() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + leaves +
                '}';
    }
}
