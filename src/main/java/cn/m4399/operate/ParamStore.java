/*
 * Serializable holder of string key/value parameters in a HashMap. setParams swaps in the caller's
 * map, so later putParam calls write into that map.
 */
package cn.m4399.operate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ParamStore implements Serializable {
    private static final long serialVersionUID = -6098125857367743614L;

    /*
     * 参数
     */
    private Map<String, String> params;

    public ParamStore() {
        super();

        params = new HashMap<>();
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> paramList) {
        // After setParams(null), getParam and putParam throw NullPointerException.
        this.params = paramList;
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public void putParam(String key, String value) {
        this.params.put(key, value);
    }
}
