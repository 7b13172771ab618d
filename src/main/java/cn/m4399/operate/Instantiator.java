package cn.m4399.operate;

import java.lang.reflect.Constructor;

public class Instantiator {

    /**
     * A new instance through the no-argument constructor, private ones included; null for a null
     * class or when the constructor fails.
     */
    public static <T> T newInstance(Class<T> clazz) {
        if (clazz == null) return null;
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.warn("instantiate %s: %s", clazz, e);
            return null;
        }
    }
}
