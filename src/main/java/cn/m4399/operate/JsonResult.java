/*
 * Treats only HTTP 200 with a non-null JSON body as success, and keeps the object passed to
 * setData for getData.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.JsonResponseHandler;

public class JsonResult implements JsonResponseHandler {
    private JSONObject data;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return code == 200 && object != null;
    }

    @Override
    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
