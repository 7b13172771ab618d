package cn.m4399.operate;

import java.util.HashMap;

/**
 * A map filled by chained put calls; get hands values back as V.
 */
public class RequestParams<K, V> extends HashMap<K, Object> {

    @Override
    public RequestParams<K, V> put(K key, Object value) {
        super.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        return (V) super.get(key);
    }

    public V get(Object key, V defValue) {
        V value = get(key);
        return value == null ? defValue : value;
    }
}
