package cn.m4399.operate;

import android.content.Context;

/**
 * Holds the application context for parts that are not handed one.
 */
public final class ContextHolder {
	private static final ContextHolder instance = new ContextHolder();
	public Context context;

	public static ContextHolder getInstance() {
		return instance;
	}
}
