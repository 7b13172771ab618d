package cn.m4399.operate;

/**
 * Receives the messages JsCallDispatcher sends back to the page.
 */
public interface JsCallback {
	void onMessage(JsMessage message);
}
