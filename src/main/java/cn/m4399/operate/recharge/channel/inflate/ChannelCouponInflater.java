/*
 * Fills the payment screen with an action bar whose menu opens help, a row of channel chips and a
 * coupon entry, all kept in step with the shared PayContext. Chip, dialog and coupon listeners
 * hold this inflater as their owner and call back into selectChannel, refreshCoupon and
 * refreshViews. Each change of channel or coupon writes the ids into PayContext first and redraws
 * afterwards.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ChannelInfo;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Tasks;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.Channel;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class ChannelCouponInflater extends CouponBase {

    @Override
    public void inflate(
            final AbsActivity activity, View layout, Channel channel) {
        initActionBar(activity, layout).setTitle(ResUtils.getStringId("m4399_pay_action"))
                .setMenu(ResUtils.getLayoutId("m4399_pay_entry_fragment_tools"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.startFragment(new HelpFragment(), true);
                            }
                        });

        refreshViews(layout);
        initViews(layout);

        setupChips(activity, layout, channel);

        refreshCoupon(activity, layout);
    }

    /**
     * Picks the entry's text and state from three facts: whether the pool holds any coupon,
     * whether PayContext already has one chosen, and how many pool coupons match the current
     * channel. Example: pool non-empty, nothing chosen, three coupons match the channel, amount
     * not fixed: the entry shows the available-count text with 3, enabled and clickable.
     */
    void refreshCoupon(Activity activity, View layout) {
        final PayContext payContext = getPayContext();
        View entry = layout.findViewById(ResUtils.getIdId("m4399_pay_coupon_entry"));
        if (getCouponPool().hasCoupons()) {
            if (payContext.hasCoupon()) {
                Coupon coupon = payContext.getCoupon();
                updateCouponEntry(activity, layout, entry,
                        ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_pay_coupon_selected"),
                                coupon.money),
                        true, true);
            } else {
                // Counts pool coupons that PayContext accepts for the current channel id; a count
                // of zero makes the entry read as none available.
                int count = getCouponPool().filter(new Predicate<Coupon>() {
                    @Override
                    public boolean test(Coupon coupon) {
                        return payContext.matchesChannel(payContext.getChannelId(), coupon);
                    }
                }).size();
                // In the fixed-amount branch below, the channel count and the amount match filter
                // the pool separately, so one coupon need not pass both. The amount-unavailable
                // text differs from the none-available text, so that case starts no coupon load.
                boolean available = count > 0;

                // A fixed amount without excess support only accepts coupons matching that amount
                if (payContext.getAmountInfo().isFixed() && !payContext.channel.supportExcess()) {
                    // If some coupon for the channel fits the amount, the entry offers the channel's
                    // coupons as above. If none fits, it says the amount is the obstacle and cannot
                    // be clicked.
                    boolean usableByAmount = available && getCouponPool().filter(new Predicate<Coupon>() {
                        @Override
                        public boolean test(Coupon coupon) {
                            return payContext.matchesAmount(payContext.getAmount(), coupon);
                        }
                    }).size() > 0;
                    updateCouponEntry(activity, layout, entry, usableByAmount ?
                            ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_pay_coupon_available_fmt"),
                                    count) :
                            ResUtils.getStringById(ResUtils.getStringId("m4399_pay_coupon_money_unavailable")),
                            usableByAmount, usableByAmount);
                } else {
                    // Outside the fixed-amount case the entry stays clickable even with no
                    // matching coupon, so the picker can still be opened.
                    String couponDesc = available ?
                            ResUtils.getFormattedStringById(ResUtils.getStringId("m4399_pay_coupon_available_fmt"),
                                    count) :
                            ResUtils.getStringById(ResUtils.getStringId("m4399_pay_coupon_none_available"));
                    updateCouponEntry(activity, layout, entry, couponDesc, available, true);
                }
            }
        } else {
            // An empty pool still leaves the entry clickable, and the none-available text makes
            // updateCouponEntry start a coupon load.
            updateCouponEntry(activity, layout, entry,
                    ResUtils.getStringById(ResUtils.getStringId("m4399_pay_coupon_none_available")),
                    false, true);
        }
        entry.setOnClickListener(createEntryClickListener(activity, layout));
    }

    /**
     * enable sets the indicator's state and picks the arrow drawable; clickable sets the entry's
     * enabled state and whether the arrow is shown at all. The load check compares couponDesc with
     * the resolved none-available string, so only callers passing exactly that text trigger
     * loadCoupons.
     */
    private void updateCouponEntry(
            Activity activity, View layout, View entry, final String couponDesc,
            boolean enable, boolean clickable) {
        TextView indicator = (TextView) entry.findViewById(
                ResUtils.getIdId("m4399_pay_coupon_indicator"));
        ImageView arrow = (ImageView) entry.findViewById(
                ResUtils.getIdId("m4399_pay_coupon_arrow"));

        indicator.setText(couponDesc);
        indicator.setEnabled(enable);

        entry.setEnabled(clickable);
        arrow.setImageResource(enable ?
                ResUtils.getDrawableId("m4399_ope_pay_selector_coupon") :
                ResUtils.getDrawableId("m4399_ope_pay_selector_obtain_coupon"));
        arrow.setVisibility(clickable ? View.VISIBLE : View.GONE);

        // No coupon available: check whether the obtain entry should be shown
        if (couponDesc.equals(ResUtils.getStringById(
                ResUtils.getStringId("m4399_pay_coupon_none_available")))) {
            loadCoupons(activity, layout, entry);
        }
    }

    /**
     * Hands a query to Tasks; CouponLoadCallback then shows or hides the obtain link inside this
     * entry based on the result.
     */
    private void loadCoupons(Activity activity, View layout, View entry) {
        Tasks.query(new CouponLoadCallback(this, entry, activity, layout));
    }

    void refreshOnDismiss(
            Activity activity, View layout, CouponListDialog dialog) {
        dialog.setOnDismissListener(
                new RefreshOnDismiss(this, activity, layout));
    }

    private View.OnClickListener createEntryClickListener(
            Activity activity, View layout) {
        return new EntryClickListener(this, activity, layout);
    }

    private void setupChips(
            Activity activity, View layout, final Channel channel) {
        // displayList() is evaluated before model.selectedIndex in the call below, so an index it
        // sets for an appended selected rank is the one passed on. The same model goes to the
        // click listener, which reads displayList and getOthers on later clicks.
        final ChipRankModel model = new ChipRankModel(getPayContext().getChannelId());
        final ChipGroup chipGroup = (ChipGroup) layout.findViewById(
                ResUtils.getIdId("m4399_pay_chip_group"));
        chipGroup.setData(model.displayList(), model.selectedIndex, model.itemCount());
        chipGroup.setItemClickListener(
                new ChipClickListener(this, activity, model, chipGroup, layout, channel));
    }

    /**
     * Writes the rank's first leaf as the channel id, then the coupon id RechargeManager finds for
     * that leaf, and only then redraws; refreshCoupon reads both ids, so redrawing earlier would
     * show the previous channel's coupon state.
     */
    final void selectChannel(
            Activity activity, View layout, ChannelRank selected,
            Channel channel) {
        getPayContext().setChannelId(selected.firstLeaf());
        final String couponId = RechargeManager.getInstance()
                .findCouponId(selected.firstLeaf());
        getPayContext().setCouponId(couponId);
        refreshViews(layout);
        refreshCoupon(activity, layout);
    }

    class ChipRankModel {
        private static final int MAX_VISIBLE = 2;

        final List<ChannelRank> visible = new ArrayList<>();
        final List<ChannelRank> more = new ArrayList<>();
        ChannelRank selected;

        int selectedIndex = -1;

        ChipRankModel(String defaultChannel) {
            List<ChannelInfo> raw = getChannelModel().getChannels();

            ChannelRank prev = null;
            for (int i = 0; i < raw.size(); i++) {
                ChannelInfo info = raw.get(i);

                // Only consecutive entries with the same rank merge into one ChannelRank; equal
                // ranks that are not adjacent become separate chips. Example with ranks 1, 1, 2:
                // the first two ids share one chip.
                if (prev != null && info.rank == prev.rank) {
                    // Merge leaves to prev
                    prev.merge(info);
                    if (visible.contains(prev) && prev.hasLeaf(defaultChannel)) {
                        selectedIndex = visible.indexOf(prev);
                    }
                    continue;
                }

                // Support is checked when the rank is created, while it holds only this first
                // channel id; ids merged later do not move it between visible and more. Example:
                // five supported ranks in a row put the first two in visible and the last three in
                // more.
                prev = new ChannelRank(info, defaultChannel);
                if (visible.size() < MAX_VISIBLE && prev.isSupported()) {
                    visible.add(prev);
                    if (prev.hasLeaf(defaultChannel)) {
                        selectedIndex = visible.indexOf(prev);
                    }
                } else {
                    more.add(prev);
                }
            }

            // If the default channel sits in an overflow rank, that rank becomes selected, so
            // displayList appends it after the visible chips.
            if (!TextUtils.isEmpty(defaultChannel)) {
                for (ChannelRank channelRank : more) {
                    if (channelRank.hasLeaf(defaultChannel)) {
                        selected = channelRank;
                        break;
                    }
                }
            }
        }

        /**
         * Returns true only when nothing was selected or the new rank number differs from the
         * selected one; callers use it to decide whether the chip group must redraw.
         */
        boolean select(ChannelRank channelRank) {
            boolean noneSelected = selected == null;
            boolean selectChanged = noneSelected || selected.rank != channelRank.rank;
            if (selectChanged) {
                selected = channelRank;
            }
            return selectChanged;
        }

        int itemCount() {
            return visible.size() + 2;
        }

        /**
         * Without a selection this returns the visible list itself; with one it returns a copy
         * with the selection appended and moves selectedIndex to that last slot, e.g. two visible
         * chips give index 2.
         */
        List<ChannelRank> displayList() {
            List<ChannelRank> displays = visible;

            if (selected != null) {
                displays = new ArrayList<>(visible);
                displays.add(selected);
                selectedIndex = displays.size() - 1;
            }
            return displays;
        }

        List<ChannelRank> getOthers() {
            return more;
        }
    }
}
