/*
 * A lazy, synchronized singleton that gives the app id from OperateSdk's options and the package
 * name from the application context it keeps. Only the first call's context is used; later calls
 * ignore their argument.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * The host app's id (the SDK options' appId) and package name.
 */
public final class AppInfoProvider {
	private static AppInfoProvider instance;
	private final Context context;

	private AppInfoProvider(Context context) {
		this.context = context;
	}

	public static synchronized AppInfoProvider getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfoProvider(context.getApplicationContext());
		}
		return instance;
	}

	public String getAppId() {
		return OperateSdk.getOptions().appId;
	}

	public String getPackageName() {
		return context.getPackageName();
	}
}
