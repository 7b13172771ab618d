package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A message between a page and JsCallDispatcher: a "call" from the page or a "callback" to it.
 */
public final class JsMessage {
	public final String type;
	public String bundleName;
	public String func;
	public JSONObject param;
	public String clientId;

	public JsMessage(String type) {
		this.type = type;
	}

	/**
	 * Result codes; the page receives code - 1 as "error", so SUCCESS arrives as 0.
	 */
	public static final class ResultCode {
		public static final int SUCCESS = 1;
		public static final int INVALID_MESSAGE = 2;
		public static final int MISSING_FUNCTION = 3;
	}
}
