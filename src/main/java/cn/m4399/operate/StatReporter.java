package cn.m4399.operate;

import android.content.Context;

import java.util.Map;

/**
 * Reports a statistics event with its properties and the device id. The statistics service is
 * outside the SDK: the event goes to the SDK log.
 */
public final class StatReporter {
	private static StatReporter instance;
	private final Context context;

	private StatReporter(Context context) {
		this.context = context;
	}

	public static synchronized StatReporter getInstance(Context context) {
		if (instance == null) {
			instance = new StatReporter(context.getApplicationContext());
		}
		return instance;
	}

	public void report(int eventId, Map<String, String> props, Object extra) {
		Logger.debug("stat %d %s device %s %s", eventId, props, DeviceIdStore.get(context), extra);
	}
}
