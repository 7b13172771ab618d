package cn.m4399.operate;

/**
 * The device id this SDK made and stored for the device.
 */
public final class DeviceRecord {
	private final String deviceId;

	public DeviceRecord(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
