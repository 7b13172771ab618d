package cn.m4399.operate;

/**
 * The tid that a page last set (CallSpec "tid" call).
 */
public final class TidConfig {
	private static final TidConfig instance = new TidConfig();
	public String id;
	public String value;

	public static TidConfig getInstance() {
		return instance;
	}
}
