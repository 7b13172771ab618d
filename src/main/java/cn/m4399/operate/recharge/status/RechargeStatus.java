package cn.m4399.operate.recharge.status;

import android.support.annotation.NonNull;

import cn.m4399.operate.ResUtils;

/**
 * State of the running recharge (or of a stored order): 0 paid, 1 cancelled, 2 or -1 processing, 3 failed,
 * 5 error, 9 unknown, 256 stopped by anti-addiction. Holds the text, colour, details and tips the status page
 * shows, and the URL that inquires the order's state.
 */
public class RechargeStatus {
	public int code;
	public String message;
	public String text;
	public int color;
	public String tips;
	private String url;

	public RechargeStatus(int code) {
		setCode(code);
	}

	public RechargeStatus setCode(int code) {
		this.code = code;
		String state;
		switch (code) {
			case 0:
				state = "success";
				break;
			case 1:
				state = "cancelled";
				break;
			case -1:
			case 2:
				state = "processing";
				break;
			default:
				state = "failed";
				break;
		}
		text = ResUtils.getStringById(ResUtils.getStringId("m4399_pay_status_" + state));
		color = ResUtils.getColorId("m4399_pay_status_color_" + state);
		return this;
	}

	public RechargeStatus setMessage(String message) {
		this.message = message;
		return this;
	}

	public RechargeStatus setDetails(int details) {
		return setMessage(ResUtils.getStringById(details));
	}

	public RechargeStatus setTips(int tips) {
		this.tips = ResUtils.getStringById(tips);
		return this;
	}

	public RechargeStatus withCode(int code) {
		return setCode(code);
	}

	public RechargeStatus withMessage(String message) {
		return setMessage(message);
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public String getUrl() {
		return url;
	}

	public RechargeStatus setUrl(String url) {
		this.url = url;
		return this;
	}

	@NonNull
	@Override
	public String toString() {
		return "RechargeStatus{code=" + code + ", message='" + message + "', url='" + url + "'}";
	}
}
