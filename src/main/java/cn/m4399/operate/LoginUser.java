package cn.m4399.operate;

/** The current one-key helper's state: its code, carrier and message. */
public class LoginUser {
	public final long code;
	public final String operator;
	public final String message;

	public LoginUser(long code, String operator, String message) {
		this.code = code;
		this.operator = operator;
		this.message = message;
	}
}
