/*
 * Reports the utdid, tid and userId entries of param, each defaulting to an empty string, through
 * StatReporter with code 0, then returns DeviceIdStore's value.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UtStatistics {

    public static synchronized String track(Context context, Map<String, String> param) {
        HashMap<String, String> props = new HashMap<>();
        props.put("utdid", MapUtils.getString(param, "utdid", ""));
        props.put("tid", MapUtils.getString(param, "tid", ""));
        props.put("userId", MapUtils.getString(param, "userId", ""));

        StatReporter.getInstance(context).report(0, props, null);

        return DeviceIdStore.get(context);
    }
}
