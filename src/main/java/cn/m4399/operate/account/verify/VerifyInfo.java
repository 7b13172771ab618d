package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The security verification an OAuth answer asks for: its type picks the dialog in
 * VerifyDialogFactory, phone and extra are what that dialog shows.
 */
public class VerifyInfo implements Serializable {
    public int type;
    public String phone;
    public String extra;
    public String message;

    public void parse(JSONObject response, String message) {
        this.message = message;
        JSONObject verify = response.optJSONObject("verify");
        if (verify != null) {
            type = verify.optInt("type");
            phone = verify.optString("phone");
            extra = verify.optString("extra");
        }
    }
}
