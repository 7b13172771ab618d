/*
 * Holds the running device's API level, read once, for version checks.
 */
package cn.m4399.operate;

import android.os.Build;

public class AndroidVersion {
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
