package cn.m4399.operate;

import android.content.Context;

import java.util.UUID;

/**
 * The device id: the stored record's, or a new 24-character one that is stored on first use.
 */
public final class DeviceIdStore {
	public static synchronized String get(Context context) {
		DeviceRecord record = DeviceRecordStore.read(context);
		if (record == null || StringUtils.isEmpty(record.getDeviceId())) {
			record = new DeviceRecord(UUID.randomUUID().toString().replace("-", "").substring(0, 24));
			DeviceRecordStore.write(context, record);
		}
		return record.getDeviceId();
	}
}
