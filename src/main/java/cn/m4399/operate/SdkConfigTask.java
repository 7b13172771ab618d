/*
 * Gives BaseRequest2 a body built from "sdkConfig" and "obtain", and reports SDK version "5.0.0".
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkConfigTask extends BaseRequest2 {

    @Override
    protected final JSONObject obtainConfig() throws JSONException {
        return buildBody("sdkConfig", "obtain");
    }

    @Override
    protected final String getSdkVersion() {
        return "5.0.0";
    }
}
