/*
 * Collects small helpers: emptiness and regex checks on text, a null guard, copying text to the
 * clipboard, and formatting of string resources and epoch times. Resources and services come from
 * OperateSdk's context.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class ArrayChecks {

    /**
     * True when there are values and none is null or empty.
     */
    public static boolean allNotEmpty(CharSequence... values) {
        // Having no values at all fails the check: allNotEmpty() is false, and so is
        // allNotEmpty("a", "").
        if (values == null || values.length == 0) return false;
        for (CharSequence value : values) {
            if (TextUtils.isEmpty(value)) return false;
        }
        return true;
    }

    public static boolean matches(CharSequence text, String regex) {
        // Pattern.matches needs the whole text to match, so "ab" fails against "a". Null text
        // gives false.
        return text != null && Pattern.matches(regex, text);
    }

    /**
     * Throws for a null value.
     */
    public static void check(Object value) {
        if (value == null) throw new IllegalArgumentException("null value");
    }

    public static void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) OperateSdk.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * The string resource formatted with args.
     */
    public static String format(int stringId, Object... args) {
        return OperateSdk.getContext().getString(stringId, args);
    }

    /**
     * The time (epoch milliseconds) in the SimpleDateFormat pattern.
     */
    public static String format(long time, String pattern) {
        // A new formatter is built on every call, in the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
