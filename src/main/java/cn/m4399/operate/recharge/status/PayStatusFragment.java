/*
 * Builds the page that ends a recharge from RechargeManager's current status: state text and
 * colour, details, and tips only when the order is not paid. The return button, the close view and
 * the back key all go through close, which finishes the recharge before the page closes. A page
 * for an unpaid order also gets a tool button that opens HistoryFragment on the back stack.
 */
package cn.m4399.operate.recharge.status;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The recharge's end page: shows the status; closing it ends the recharge with that status, which the game's
 * listener gets. An unpaid order's page offers the order history.
 */
public class PayStatusFragment extends AbsFullScreenFragment {

	@Override
	protected int getLayoutRes() {
		return ResUtils.getLayoutId("m4399_pay_status_fragment");
	}

	@Override
	protected void initView() {
		RechargeStatus status = RechargeManager.getInstance().getStatus();
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		};
		NavigationBar nav = new NavigationBar(rootView).setTitle(ResUtils.getStringId("m4399_pay_status_title"))
			.setReturnListener(close);
		if (!status.isSuccess()) {
			nav.addToolButton(ResUtils.getLayoutId("m4399_pay_status_fragment_abnormal_tools"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Added to the back stack, so back returns to this status page instead of
					// closing it.
					start(new HistoryFragment(), true);
				}
			});
		}
		TextView state = (TextView) findView(ResUtils.getIdId("m4399_pay_status_tv_state"));
		state.setText(status.text);
		state.setTextColor(ResUtils.getColor(status.color));
		((TextView) findView(ResUtils.getIdId("m4399_pay_status_tv_details"))).setText(status.message);
		((TextView) findView(ResUtils.getIdId("m4399_pay_status_tv_tips"))).setText(status.isSuccess() ? null : status.tips);
		setOnClick(ResUtils.getIdId("m4399_pay_status_tv_close"), close);
	}

	@Override
	public boolean interceptBack() {
		close();
		return true;
	}

	@Override
	public void close() {
		// Runs before super.close, so the recharge is finished whichever way the page is left.
		RechargeManager.getInstance().finishRecharge();
		super.close();
	}
}
