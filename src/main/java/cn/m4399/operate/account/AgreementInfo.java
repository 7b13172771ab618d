/*
 * Holds the text for the agreement dialog, read from a JSON response. validate accepts the
 * response only when "code" equals 200 and "result" is not empty. parse then reads the content and
 * tips strings and the name of each button from the object it receives.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.JsonResponseHandler;

import org.json.JSONObject;

class AgreementInfo implements JsonResponseHandler {
    String content;
    String tips;
    String okText;
    String cancelText;

    @Override
    public boolean validate(int status, JSONObject json) {
        return new JsonChecker().requireValue(200, "code").requireNotEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        content = json.optString("content");
        tips = json.optString("tips");
        JSONObject btnAccept = json.optJSONObject("btn_ok");
        // A missing button object gives null, and AgreementDialog hides that button.
        okText = btnAccept == null ? null : btnAccept.optString("name");
        JSONObject btnReject = json.optJSONObject("btn_cancel");
        cancelText = btnReject == null ? null : btnReject.optString("name");
    }
}
