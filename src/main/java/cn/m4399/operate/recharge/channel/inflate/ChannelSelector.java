/*
 * A plain dialog whose list adapter renders each ChannelRank into a chip-item row and reports the
 * tapped rank to the subclass. The dialog stays open until the subclass dismisses it.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

import cn.m4399.operate.ResUtils;

/**
 * The dialog listing the channels that have no chip; a pick is handed to onChannelSelected.
 */
abstract class ChannelSelector extends Dialog {

	ChannelSelector(Activity activity, final List<ChannelRank> ranks) {
		super(activity);
		ListView list = new ListView(activity);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return ranks.size();
			}

			@Override
			public Object getItem(int position) {
				return ranks.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when given one; rows use the same layout as the chips, so
				// each rank's bindView fills both alike.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(
					ResUtils.getLayoutId("m4399_pay_chip_item"), parent, false);
				ranks.get(position).bindView(row);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The rank comes from the same list the adapter shows, so the positions line up.
				onChannelSelected(ranks.get(position));
			}
		});
		setTitle(ResUtils.getStringId("m4399_pay_channel_select_title"));
		setContentView(list);
	}

	protected abstract void onChannelSelected(ChannelRank rank);
}
