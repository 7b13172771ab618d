/*
 * Reads the host app's resources by name or id through the context returned by
 * OperateSdk.getContext(). Name-based methods turn the name into an id with
 * Resources.getIdentifier, using that context's package and the wanted resource type. The value
 * readers then fetch the string, integer, colour, dimension, boolean or drawable for that id.
 * Several methods only forward to another, and a few helpers give the screen size, dp conversion
 * and URL normalising.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class ResUtils {

    public static Resources getResources() {
        // Every lookup goes through here, so OperateSdk must hold a context before any call.
        return getAppContext().getResources();
    }

    public static int getStringId(String name) {
        // Returns 0 when no string of that name exists, as getIdentifier does, and passing that 0
        // to getString makes it throw Resources.NotFoundException.
        return getIdentifier(name, "string");
    }

    public static String getStringByName(String name) {
        return getAppContext().getString(getStringId(name));
    }

    public static String getFormattedStringByName(String name, Object... formatArgs) {
        // formatArgs fill the string's placeholders as String.format would.
        return getAppContext().getString(getStringId(name), formatArgs);
    }

    public static String getStringById(int id) {
        return getAppContext().getString(id);
    }

    public static String getFormattedStringById(int id, Object... formatArgs) {
        return getAppContext().getString(id, formatArgs);
    }

    public static String getString(String name) {
        return getStringByName(name);
    }

    public static String getString(int id) {
        return getStringById(id);
    }

    public static int stringId(String name) {
        return getStringId(name);
    }

    /**
     * getId and viewId both resolve names of the id type, the same lookup getIdId does.
     */
    public static int getId(String name) {
        return getIdId(name);
    }

    public static int viewId(String name) {
        return getIdId(name);
    }

    /**
     * A URL from resource text; text without a scheme gets https.
     */
    public static String buildUrl(String text) {
        String url = text.trim();
        if (url.startsWith("//")) return "https:" + url;
        return url.contains("://") ? url : "https://" + url;
    }

    public static int getArrayId(String name) {
        return getIdentifier(name, "array");
    }

    public static int getIdId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    public static int getAnimId(String name) {
        return getIdentifier(name, "anim");
    }

    public static int getDimenId(String name) {
        return getIdentifier(name, "dimen");
    }

    public static int getDimenPixelOffsetByName(String name) {
        // The scaled dimension is truncated to whole pixels, as Resources.getDimensionPixelOffset
        // does.
        return getResources().getDimensionPixelOffset(getDimenId(name));
    }

    public static int getDimenPixelOffset(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    public static int getIntegerId(String name) {
        return getIdentifier(name, "integer");
    }

    public static int getIntegerByName(String name) {
        return getResources().getInteger(getIntegerId(name));
    }

    public static int getInteger(int id) {
        return getResources().getInteger(id);
    }

    public static int getColorId(String name) {
        return getIdentifier(name, "color");
    }

    public static int getColorByName(String name) {
        // Colours and drawables use the one-argument Resources methods, which apply no theme.
        return getResources().getColor(getColorId(name));
    }

    public static int getColor(int id) {
        return getResources().getColor(id);
    }

    public static int getBoolId(String name) {
        return getIdentifier(name, "bool");
    }

    public static int getRawId(String name) {
        return getIdentifier(name, "raw");
    }

    public static boolean getBooleanByName(String name) {
        return getResources().getBoolean(getBoolId(name));
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static Drawable getDrawableByName(String name) {
        return getResources().getDrawable(getDrawableId(name));
    }

    public static Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    public static int getScreenWidth() {
        // Read from the display metrics on each call rather than cached.
        return getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(float dp) {
        // The cast truncates: 3 dp at density 1.5 is 4.5 and gives 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private static int getIdentifier(String name, String def) {
        // Names are resolved only in the context's own package.
        return getResources().getIdentifier(name, def, getAppContext().getPackageName());
    }

    private static Context getAppContext() {
        return OperateSdk.getContext();
    }
}
