package cn.m4399.operate.recharge.channel;

import android.view.View;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The pay page's confirm button: hands the page, its order and a result forwarder to the page's confirm
 * listener.
 */
class ConfirmClickListener implements View.OnClickListener {
	final AbsPayFragment fragment;

	ConfirmClickListener(AbsPayFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.payPage.getListener().onConfirm((AbsActivity) fragment.getActivity(), fragment.getView(),
			fragment.payInfo, new PayResultForwarder(this));
	}
}
