/*
 * Lazily creates one process-wide holder of the application context and reads the device's
 * ANDROID_ID secure setting through it.
 */
package cn.m4399.operate;

import android.content.Context;
import android.provider.Settings;

/**
 * Ids the device itself gives (Settings.Secure.ANDROID_ID).
 */
public final class DeviceInfoProvider {
	private static DeviceInfoProvider instance;
	private final Context context;

	private DeviceInfoProvider(Context context) {
		this.context = context;
	}

	public static synchronized DeviceInfoProvider getInstance(Context context) {
		if (instance == null) {
			// Holding the application context, not the caller's, keeps the singleton from
			// retaining an activity; later calls ignore their context argument.
			instance = new DeviceInfoProvider(context.getApplicationContext());
		}
		return instance;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
