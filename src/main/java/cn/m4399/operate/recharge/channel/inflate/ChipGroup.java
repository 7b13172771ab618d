package cn.m4399.operate.recharge.channel.inflate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import cn.m4399.operate.ResUtils;

/**
 * The row of channel chips: one chip per entry, a slot for a channel picked from the "more" list, and the
 * chip that opens that list.
 */
public class ChipGroup extends LinearLayout {
	private ItemClickListener listener;

	public interface ItemClickListener {
		void onItemClick(ChipGroup parent, View view, int position);
	}

	public ChipGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * itemCount counts the chips, the slot and the select entry; the slot shows the entry past the chips, if any.
	 */
	void setData(List<ChannelRank> ranks, int selectedIndex, int itemCount) {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < itemCount - 1; i++) {
			View chip = inflater.inflate(ResUtils.getLayoutId("m4399_pay_chip_item"), this, false);
			addChip(chip, i);
			if (i < ranks.size()) {
				ranks.get(i).bindView(chip);
			} else {
				chip.setVisibility(GONE);
			}
		}
		addChip(inflater.inflate(ResUtils.getLayoutId("m4399_pay_chip_select_entry"), this, false), itemCount - 1);
		select(selectedIndex);
	}

	private void addChip(final View chip, final int position) {
		addView(chip);
		chip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() != ResUtils.getIdId("m4399_pay_chip_select_entry")) select(position);
				if (listener != null) listener.onItemClick(ChipGroup.this, v, position);
			}
		});
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * Shows a channel picked from the "more" list in the slot, selected.
	 */
	void showSelected(ChannelRank rank) {
		int slot = getChildCount() - 2;
		View chip = getChildAt(slot);
		rank.bindView(chip);
		chip.setVisibility(VISIBLE);
		select(slot);
	}
}
