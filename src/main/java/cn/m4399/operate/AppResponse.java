/*
 * Carries the string fields of an application response on top of the state it inherits from
 * StateHolder. Three numeric status codes and two status texts are defined as constants.
 * checkStatus combines the inherited enabled flag and text with the app key to pick one of those
 * codes. The other private members read and write the string fields.
 */
package cn.m4399.operate;

public final class AppResponse extends StateHolder {
	public static final int l = 1;
	public static final int m = 2;
	public static final int n = 3;

	public static final String o = "APPKEY_ERROR";
	public static final String p = "SUCCESS";

	/**
	 * The session id starts as an empty string rather than null.
	 */
	public String sessionId = "";
	public String orderNo;
	public String appKey;
	public String accountId;

	public String loginFlag;
	public String channelCode;
	public String token;
	public String extraData;
	public String message;

	@SuppressWarnings("unused")
	private String getSessionId() {
		return sessionId;
	}

	@SuppressWarnings("unused")
	private void setText(String sessionId) {
		this.sessionId = sessionId;
	}

	@SuppressWarnings("unused")
	private int checkStatus() {
		// checkStatus chooses its code in this order. Enabled with a non-empty key gives l (1).
		// Enabled with an empty key gives m (2). Disabled with text equal to o gives n (3). Any
		// other disabled state gives m.
		if (enabled) {
			if (StringUtils.isEmpty(appKey)) {
				return AppResponse.m;
			}
			return AppResponse.l;
		} else if (AppResponse.o.equals(text)) {
			return AppResponse.n;
		}

		return AppResponse.m;
	}

	@SuppressWarnings("unused")
	private boolean isLoginFlag() {
		// Only the exact string "1" counts as set; null, "true" or "01" all give false.
		return "1".equals(loginFlag);
	}

	@SuppressWarnings("unused")
	private String getOrderNo() {
		// A null order number is reported as "0"; an empty string is returned unchanged.
		return (orderNo == null) ? "0" : orderNo;
	}

	@SuppressWarnings("unused")
	private String getAppKey() {
		return appKey;
	}

	@SuppressWarnings("unused")
	private void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	@SuppressWarnings("unused")
	private String getAccountId() {
		return accountId;
	}

	@SuppressWarnings("unused")
	private void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	@SuppressWarnings("unused")
	private String getChannelCode() {
		return loginFlag;
	}

	@SuppressWarnings("unused")
	private void setChannelCode(String channelCode) {
		this.loginFlag = channelCode;
	}

	@SuppressWarnings("unused")
	private void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	@SuppressWarnings("unused")
	private String getToken() {
		return channelCode;
	}

	@SuppressWarnings("unused")
	private void setToken(String token) {
		this.channelCode = token;
	}

	@SuppressWarnings("unused")
	private String getExtraData() {
		return extraData;
	}

	@SuppressWarnings("unused")
	private void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	@SuppressWarnings("unused")
	private String getMessage() {
		return token;
	}

	@SuppressWarnings("unused")
	private void setMessage(String message) {
		this.token = message;
	}

	@SuppressWarnings("unused")
	private String getState() {
		return message;
	}

	@SuppressWarnings("unused")
	private void setState(String state) {
		this.message = state;
	}
}
