package cn.m4399.operate.recharge.order.history;

/**
 * Counts the open order-history pages: while one is open it asks for the orders' states itself, and the
 * goods-delivery watcher waits.
 */
class HistoryObserver {
	private static int observers;

	static synchronized void register() {
		observers++;
	}

	static synchronized void unregister() {
		if (observers > 0) observers--;
	}

	static synchronized boolean isObserving() {
		return observers > 0;
	}
}
