package cn.m4399.operate;

import java.util.Map;

/**
 * 持久化键值存储，<b>不支持 {@code Set} 的存储</b>。
 */
public interface PrefsStore {

    /**
     * {@code true} while accessing an empty store, {@code false} otherwise.
     */
    boolean isEmpty();

    /**
     * Retrieve all of the current preferences into a Map for examination.
     *
     * @return The map containing all preferences.
     */
    Map<String, ?> getAll();

    /**
     * Retrieve the specified field.
     *
     * @param key      The name of the field.
     * @param defValue value to return if this field does not exist.
     * @return Returns the field value.
     */
    String getString(String key, String defValue);

    /**
     * Long counterpart of getString; defValue plays the same role. Only String and long have
     * getters here, so values written with putInt, putFloat or putBoolean are read back through
     * getAll.
     */
    long getLong(String key, long defValue);

    /**
     * Create a new Editor for these preferences, through which you can make
     * modifications to the preferences.
     */
    Editor edit();

    /**
     * Interface used for modifying values in a {@link PrefsStore}. To obtain an
     * instance of an editor, use {@link #edit()}.
     */
    interface Editor {
        /**
         * Set a String value in the preferences editor.
         */
        Editor putString(String key, String value);

        /**
         * Set an int value in the preferences editor.
         */
        Editor putInt(String key, int value);

        /**
         * Set a long value in the preferences editor.
         */
        Editor putLong(String key, long value);

        /**
         * Set a float value in the preferences editor.
         */
        Editor putFloat(String key, float value);

        /**
         * Set a boolean value in the preferences editor.
         */
        Editor putBoolean(String key, boolean value);

        /**
         * 删除指定键的值。
         */
        Editor remove(String key);

        /**
         * 清除所有值。
         */
        Editor clear();

        /**
         * Commit your preferences changes back from this Editor to the
         * {@link PrefsStore} it is editing.
         *
         * @return Returns true if the new values were successfully written.
         */
        boolean commit();
    }

    /**
     * Receives the store and the key that changed.
     */
    interface ChangeListener {
        void onChanged(PrefsStore store, String key);
    }
}
