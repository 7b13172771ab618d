package cn.m4399.operate;

import android.content.Context;

/**
 * Implement some deviceId obtaining method for backward compatibility.
 */
public class DeviceIdCompat {

    /**
     * Get the deviceId.
     */
    @Deprecated
    public static String getDeviceId(Context context) {
        return readDeviceId(context);
    }

    /**
     * Get the udid.
     */
    @Deprecated
    public static String getLegacyDeviceId(Context context) {
        return readLocalId(context);
    }

    /**
     * Get the deviceId.
     *
     * @return 24 placeholder 'f' if failed.
     */
    private static String readDeviceId(Context context) {
        // A missing record or an empty id falls back to the same 24-character 'f' placeholder that
        // readLocalId uses.
        DeviceRecord record = DeviceRecordStore.read(context);
        if (record == null || StringUtils.isEmpty(record.getDeviceId())) {
            return "ffffffffffffffffffffffff";
        }
        return record.getDeviceId();
    }

    /**
     * Get the udid.
     *
     * @return 24 placeholder 'f' if failed.
     */
    private static String readLocalId(Context context) {
        // Read from DeviceInfoProvider, not from the stored record, so the two public getters can
        // return different ids.
        String deviceId = DeviceInfoProvider.getInstance(context).getDeviceId();
        if (deviceId == null || StringUtils.isEmpty(deviceId)) {
            return "ffffffffffffffffffffffff";
        }
        return deviceId;
    }
}
