/*
 * Maps a channel id and a level to the PayPage subclass that drives that channel's screen. At the
 * entry level, ordinary channels get EntryPage, which submits at once, and card channels get
 * NextStepEntry, whose confirm opens a ChannelFragment at CHANNEL_LEVEL. That fragment then
 * resolves the same id in CARD_PAGES to a single-card or plural-card page. Each subclass
 * constructor sets the layout, inflater, label and listener, and later constructors in the chain
 * overwrite what earlier ones set.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.Instantiator;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.PayPage;
import cn.m4399.operate.RequestParams;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.CardLayoutInflater;
import cn.m4399.operate.recharge.channel.inflate.ChannelCouponInflater;
import cn.m4399.operate.recharge.channel.inflate.PluralCardLayoutInflater;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/**
 * Creates the pay page for a channel id, either at the entry level or at
 * the card channel level.
 */
public class PayPageFactory {
    /**
     * The level only selects the lookup table; any value other than ENTRY_LEVEL reads CARD_PAGES.
     */
    public static final int ENTRY_LEVEL = 0;
    public static final int CHANNEL_LEVEL = 1;

    /**
     * Every id in CARD_PAGES appears here as a NextStepEntry, so each card channel's entry page
     * has a card page to lead to.
     */
    private static final FragmentMap ENTRY_PAGES = new FragmentMap()
            .put("0", EntryPage.class)
            .put("39", EntryPage.class)
            .put("54", EntryPage.class)
            .put("77", EntryPage.class)
            .put("126", EntryPage.class)
            .put("136", EntryPage.class)
                    // Guide pages leading to the card channels
            .put("222", NextStepEntry.class)
            .put("160", NextStepEntry.class)
            .put("161", NextStepEntry.class)
            .put("162", NextStepEntry.class)
            .put("163", NextStepEntry.class);

    private static final FragmentMap CARD_PAGES = new FragmentMap()
            .put("222", CardPayEntry.class)
            .put("160", CardPayEntry.class)
            .put("161", PluralCardEntry.class)
            .put("162", PluralCardEntry.class)
            .put("163", PluralCardEntry.class);

    @Nullable
    public PayPage createPayPage(String channelId, int level) {
        // Example: id "161" gives NextStepEntry at ENTRY_LEVEL and PluralCardEntry at
        // CHANNEL_LEVEL. Id "39" at CHANNEL_LEVEL finds no class, so the lookup default is null.
        FragmentMap fragments = level == ENTRY_LEVEL ? ENTRY_PAGES : CARD_PAGES;
        PayPage fragment = (PayPage) Instantiator.newInstance((Class) fragments.get(channelId, null));
        // When no page comes back, nothing is tagged and null is returned, which AbsPayFragment
        // treats as a failed init.
        if (fragment != null) {
            fragment.setChannelId(channelId);
        }

        return fragment;
    }

    private static class EntryPage extends PayPage {
        public EntryPage() {
            layoutId = ResUtils.getLayoutId("m4399_pay_entry_fragment");
            inflater = new ChannelCouponInflater();
            label = ResUtils.getStringId("m4399_pay_confirm");
            listener = new OnConfirmListener() {
                @Override
                public void onConfirm(AbsActivity activity, View parent, PayContext info, ResultCallback<RechargeStatus> callback) {
                    submitPayment(activity, info, callback);
                }
            };
        }

        protected void submitPayment(FragmentActivity activity, PayContext info,
                                     ResultCallback<RechargeStatus> callback) {
            if (RechargeManager.getInstance().checkBrokenState(activity)) {
                return;
            }

            PayPerformer.perform(activity, info, callback);
        }
    }

    private static class NextStepEntry extends EntryPage {
        /**
         * The EntryPage constructor runs first, so this page keeps the entry layout and coupon
         * inflater and replaces only the label and listener.
         */
        public NextStepEntry() {
            label = ResUtils.getStringId("m4399_pay_next_step");
            listener = new OnConfirmListener() {
                @Override
                public void onConfirm(AbsActivity activity, View parent, PayContext info, ResultCallback<RechargeStatus> callback) {
                    Bundle extra = new Bundle();
                    // This level makes the new ChannelFragment's initData read CARD_PAGES, which
                    // turns the same channel id into its card page.
                    extra.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, CHANNEL_LEVEL);
                    AbsFragment fragment = AbsFragment.newInstance(ChannelFragment.class, extra);

                    if (fragment == null) {
                        // Aborts the recharge with the channel-creation error string.
                        RechargeManager.getInstance().abort(activity, ResUtils.getStringId("m4399_pay_channel_create_error"));
                    } else {
                        activity.startFragment(fragment, true);
                    }
                }
            };
        }
    }

    static class CardPayEntry extends EntryPage {
        /**
         * Set by the warning dialog's continue button; while it is true, CardSubmitGuard submits
         * without asking again.
         */
        boolean confirmed;

        public CardPayEntry() {
            // Keeps EntryPage's confirm label but swaps in the card layout and inflater;
            // CardSubmitGuard then decides whether to warn or to submit.
            layoutId = ResUtils.getLayoutId("m4399_pay_card_fragment");
            inflater = new CardLayoutInflater();

            listener = new CardSubmitGuard(this);
        }

        final void submitCard(AbsActivity activity, View parent, PayContext info,
                              ResultCallback<RechargeStatus> callback) {
            // Input card serial.
            final EditText serialView = (EditText) parent.findViewById(ResUtils.getIdId(
                    "m4399_pay_card_serial"));
            // A new watcher is added on each submission. Any later change to the serial text
            // clears confirmed, so the next confirm shows the warning again.
            serialView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    confirmed = false;
                }
            });
            // parent must be the inflated card layout that holds both the serial field and the
            // code field.
            info.putParam("kastr", serialView.getText());

            // Input card secret.
            EditText secretView = (EditText) parent.findViewById(ResUtils.getIdId(
                    "m4399_pay_card_code"));
            info.putParam("kapwd", secretView.getText());

            // Goes through EntryPage's broken-state check before the payment is handed to
            // PayPerformer.
            super.submitPayment(activity, info, callback);
        }
    }

    private static class PluralCardEntry extends CardPayEntry {
        /**
         * After CardPayEntry's constructor has run, this replaces the layout, the inflater and the
         * CardSubmitGuard listener, so plural card pages skip the confirmation warning.
         */
        public PluralCardEntry() {
            layoutId = ResUtils.getLayoutId("m4399_pay_card_fragment_plural");
            inflater = new PluralCardLayoutInflater();

            listener = new OnConfirmListener() {
                @Override
                public void onConfirm(AbsActivity activity, View parent, PayContext info, ResultCallback<RechargeStatus> callback) {
                    // A channel under maintenance shows its maintainTip in a dialog that has a
                    // single dismiss button, and nothing is submitted.
                    if (info.getChannel().maintained) {
                        ConfirmDialog tips = new ConfirmDialog(activity,
                                new AbsDialog.Builder()
                                        .setTitle(ResUtils.getStringId("m4399_pay_card_phone_state_maintained"))
                                        .setNegativeButton(ResUtils.getStringId("m4399_action_confirm"), new
                                                DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }), info.getChannel().maintainTip);
                        tips.show();
                    } else {
                        submitCard(activity, parent, info, callback);
                    }
                }
            };
        }
    }

    private static class FragmentMap extends RequestParams {
        public FragmentMap put(String key, Class<? extends PayPage> value) {
            super.put(key, value);

            return this;
        }

        @Override
        public RequestParams put(Object key, Object value) {
            // Routes the inherited untyped put through the typed one; a key that is not a String
            // or a value that is not a Class fails with ClassCastException.
            return put((String) key, (Class) value);
        }
    }
}
