/*
 * Reads and writes Android SharedPreferences under a file name, wrapping the platform editor in
 * the SDK's Editor type. Each instance holds only the name and looks the file up again on every
 * call through OperateSdk.getContext(), so that context must be set first. The static helpers
 * build an instance for the default file and commit each write at once.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named SharedPreferences file of the app context. The static methods use the SDK's default file.
 */
public class Preferences implements PrefsStore {
    private static final String DEFAULT_NAME = "cn.m4399.operate";
    private final String name;

    private Preferences(String name) {
        this.name = name;
    }

    /**
     * Creates a new instance on every call; this is cheap because an instance holds only the name.
     */
    public static Preferences of(String name) {
        return new Preferences(name);
    }

    public static String get(String key, String defValue) {
        return of(DEFAULT_NAME).getString(key, defValue);
    }

    public static void put(String key, String value) {
        // commit writes synchronously on the calling thread, and its success flag is dropped here.
        of(DEFAULT_NAME).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return of(DEFAULT_NAME).prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        of(DEFAULT_NAME).edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return of(DEFAULT_NAME).prefs().getInt(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    /**
     * Only stages the value: nothing is saved until the caller calls commit on the returned
     * Editor.
     */
    public Editor putFloat(String key, float value) {
        return edit().putFloat(key, value);
    }

    @Override
    public boolean isEmpty() {
        // Copies every entry into a map just to check its size.
        return prefs().getAll().isEmpty();
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs().getAll();
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    @Override
    public Editor edit() {
        // Each call starts a fresh platform editor, so changes staged on another Editor are not
        // seen here.
        return new PrefsEditor(prefs().edit());
    }

    private SharedPreferences prefs() {
        return OperateSdk.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Forwards each call to the platform editor and returns itself so calls chain. commit is the
     * only way the staged changes reach the file.
     */
    private static class PrefsEditor implements Editor {
        private final SharedPreferences.Editor editor;

        PrefsEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }
    }
}
