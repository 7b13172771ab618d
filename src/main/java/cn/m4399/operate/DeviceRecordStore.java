package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the DeviceRecord in the app's preferences.
 */
public final class DeviceRecordStore {
	private static final String NAME = "device_record";
	private static final String KEY_DEVICE_ID = "device_id";

	/**
	 * @return the stored record, or null when none was written.
	 */
	public static DeviceRecord read(Context context) {
		String deviceId = prefs(context).getString(KEY_DEVICE_ID, null);
		return deviceId == null ? null : new DeviceRecord(deviceId);
	}

	public static void write(Context context, DeviceRecord record) {
		prefs(context).edit().putString(KEY_DEVICE_ID, record.getDeviceId()).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
