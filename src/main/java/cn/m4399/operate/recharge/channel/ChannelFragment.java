/*
 * Concrete pay fragment. It inflates the chosen page's layout and wires the confirm button to the
 * page's label and a ConfirmClickListener. On a channel selection it rebuilds the entry-level page
 * and wires the button again.
 */
package cn.m4399.operate.recharge.channel;

import android.widget.TextView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;

public class ChannelFragment extends AbsPayFragment implements Channel {

    @Override
    protected int getLayoutRes() {
        return payPage.getLayoutId();
    }

    @Override
    protected void initView() {
        AbsActivity activity = (AbsActivity) getActivity();
        payPage.getInflater().inflate(activity, rootView, this);
        initConfirmButton();
    }

    @Override
    public void onSelect(String channelId) {
        // Uses the order's channel id at ENTRY_LEVEL, so the lookup goes through ENTRY_PAGES.
        payPage = new PayPageFactory().createPayPage(payInfo.getChannelId(),
                PayPageFactory.ENTRY_LEVEL);
        initConfirmButton();
    }

    protected void initConfirmButton() {
        TextView confirmBtn = (TextView) findView(ResUtils.getIdId("m4399_pay_tv_confirm"));
        confirmBtn.setText(payPage.getLabel());
        confirmBtn.setOnClickListener(new ConfirmClickListener(this));
    }
}
