/*
 * Stores integer counters in the private "sdk_anti_module" shared preferences, fetched through the
 * SDK context on every call. If that context is null, the writers do nothing and getCount returns
 * 0, and a missing key also reads as 0. Writes use apply, which saves to disk asynchronously.
 */
package cn.m4399.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateSdk;

final class AntiPrefs {

    private static SharedPreferences getPrefs() {
        Context context = OperateSdk.getContext();
        if (context == null) {
            return null;
        }

        return context.getSharedPreferences("sdk_anti_module",
                Context.MODE_PRIVATE);
    }

    static void setCount(String key, int value) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(key, value).apply();
    }

    static int getCount(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return 0;
        }
        return prefs.getInt(key, 0);
    }

    static void addCount(String key, int value) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null ) {
            return;
        }
        // Example: a stored 3 plus value 2 saves 5; a missing key starts from 0.
        int origin = prefs.getInt(key, 0);
        prefs.edit().putInt(key, origin + value).apply();
    }

    static void clearAll() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        prefs.edit().clear().apply();
    }
}
