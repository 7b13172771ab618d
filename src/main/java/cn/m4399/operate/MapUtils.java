package cn.m4399.operate;

import java.util.Map;

public class MapUtils {

    /**
     * The value of key, or defValue when the map is null or holds no value for key.
     */
    public static String getString(Map<String, String> map, String key, String defValue) {
        String value = map == null ? null : map.get(key);
        return value == null ? defValue : value;
    }
}
