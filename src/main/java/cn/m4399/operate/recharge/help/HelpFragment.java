/*
 * Shows the recharge help screen: a navigation bar with a back action and a tool button that opens
 * order history, a list of payment channels with their help text, and customer support contacts.
 * initView wires all of it. The channel list comes from the recharge manager's config. It is shown
 * through BaseListAdapter, which is given ChannelItemHolder by class; the holder finds two text
 * views in bindViews and fills them in bindData. Tapping the phone number opens the dialer through
 * ServiceHotline. Tapping the QQ number copies its shown text to the clipboard and confirms with a
 * toast.
 */
package cn.m4399.operate.recharge.help;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ArrayChecks;
import cn.m4399.operate.ChannelInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.BaseListAdapter;
import cn.m4399.operate.AbsViewHolder;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.List;

public class HelpFragment extends AbsFullScreenFragment {

    @Override
    protected int layoutId() {
        return ResUtils.getLayoutId("m4399_pay_help_fragment");
    }

    @Override
    protected void initView() {
        final NavigationBar nav = new NavigationBar(findView(ResUtils.getIdId("m4399_navigation_bar")));
        nav.setTitle(ResUtils.getStringId("m4399_pay_help_fragment_title"))
           .setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        }).addToolButton(ResUtils.getLayoutId("m4399_pay_status_fragment_abnormal_tools"),
            new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new HistoryFragment(), true);
            }
        });

        // List filled with channel contents.
        List<ChannelInfo> channelList = RechargeManager.getInstance().getConfig().getChannels();
        final ListView listView = (ListView) findView(ResUtils.getIdId("m4399_pay_help_channel_list"));
        // The adapter gets the list view, the channel data, the holder class used for each row,
        // and the row layout.
        BaseListAdapter<ChannelInfo> adapter = new BaseListAdapter<ChannelInfo>(listView, channelList, ChannelItemHolder.class, ResUtils.getLayoutId("m4399_pay_help_channel_item"));
        listView.setAdapter(adapter);

        // Phone of customer support.
        ((TextView) findView(ResUtils.getIdId("m4399_pay_help_tel"))).setText(ServiceHotline.getHotlineForDisplay());
        // The click is set on the same view that shows the number, so tapping the shown number
        // dials it.
        setOnClick(ResUtils.getIdId("m4399_pay_help_tel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceHotline.dialHotline(getActivity());
            }
        });
        // QQ of customer support.
        final TextView qqView = (TextView) findView(ResUtils.getIdId("m4399_pay_help_qq"));
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What gets copied is the text shown in the QQ view, not a value read from config.
                ArrayChecks.copyToClipboard(qqView.getText().toString());
                ToastUtils.show(ResUtils.getStringId("m4399_ope_copy_qq_success"));
            }
        });
    }

    /**
     * Row holder for one channel: the name goes in one text view and the channel's help content in
     * the other.
     */
    private static class ChannelItemHolder extends AbsViewHolder {
        TextView nameView;
        TextView contentView;

        @Override
        protected void bindViews(View v) {
            nameView = (TextView) v.findViewById(ResUtils.getIdId("m4399_pay_help_item_name"));
            contentView = (TextView) v.findViewById(ResUtils.getIdId("m4399_rec_help_item_content"));
        }

        protected void bindChannel(int position, ChannelInfo data) {
            nameView.setText(data.name);
            contentView.setText(data.content);
        }

        @Override
        protected void bindData(int position, Object data) {
            // The adapter passes rows as Object; they come from the ChannelInfo list, so the cast
            // matches.
            bindChannel(position, (ChannelInfo) data);
        }
    }
}
