package cn.m4399.operate;

/** The result of a helper's pre-login check. */
public class Task {
	public final long code;
	public final String message;

	public Task(long code, String message) {
		this.code = code;
		this.message = message;
	}
}
