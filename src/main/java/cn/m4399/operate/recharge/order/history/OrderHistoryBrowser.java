/*
 * Polls the server about orders not yet delivered and reports each one found paid to the
 * goods-delivery listener. start seeds the watch list from the stored history and posts a tick on
 * the main thread every three seconds, and add watches a new order. While HistoryObserver is not
 * observing, each tick drops exhausted records and asks about those whose shouldRetry allows it. A
 * reply with order_stat "1" removes the record, saves it as delivered and calls the listener.
 */
package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.PayContext;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.post.OrderRequester;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Watches the user's orders that are not delivered yet: asks the server about each, thinning the questions
 * out over time, and hands each order found paid to the game's goods-delivery listener once.
 */
public class OrderHistoryBrowser {
	private static final long TICK_MS = 3000;

	private final OperateCenter.OnDeliveringGoodsListener listener;
	/**
	 * Copy-on-write, so removing a record inside the tick's for-each loop does not break the
	 * iteration, which walks a snapshot.
	 */
	private final List<OrderRecord> watching = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			if (!HistoryObserver.isObserving()) {
				for (OrderRecord record : watching) {
					if (record.isExhausted()) {
						watching.remove(record);
					} else {
						if (record.shouldRetry()) inquire(record);
						record.addSlice();
					}
				}
			}
			// Reposts itself even while observing, so polling resumes once HistoryObserver stops;
			// stop removes the pending post.
			handler.postDelayed(this, TICK_MS);
		}
	};

	public OrderHistoryBrowser(OperateCenter.OnDeliveringGoodsListener listener) {
		this.listener = listener;
	}

	public void start() {
		running = true;
		OrderHistory history = RechargeManager.getInstance().getOrderHistory();
		if (history != null) {
			for (OrderRecord record : history.getRecords()) {
				if (record.deliverState == 0 && record.status != 1 && record.status != 3) watch(record);
			}
		}
		handler.post(tick);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	public void add(PayContext payContext) {
		watch(OrderRecord.fromPayContext(payContext));
	}

	private void watch(OrderRecord record) {
		if (TextUtils.isEmpty(record.payId)) return;
		for (OrderRecord watched : watching) {
			if (watched.payId.equals(record.payId)) return;
		}
		watching.add(record);
	}

	private void inquire(final OrderRecord record) {
		HttpRequest.create().url(OrderRequester.inquiryUrl(record.payId)).execute(JsonResult.class,
			new ResultCallback<JsonResult>() {
				@Override
				public void onResult(OperationResult<JsonResult> result) {
					if (result.isSuccess() && "1".equals(result.getData().getData().optString("order_stat"))
						&& watching.remove(record)) {
						record.status = 0;
						record.deliverState = 1;
						OrderHistory history = RechargeManager.getInstance().getOrderHistory();
						if (history != null) history.save(record);
						listener.onDeliveringGoods(record.toOrderFinished());
					}
				}
			});
	}
}
