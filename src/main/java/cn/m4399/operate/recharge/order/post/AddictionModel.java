/*
 * Holds the anti-addiction fields carried by an order response that was refused for an
 * identity-check state. fillFrom fills it once from that JSON, and the public fields are then read
 * directly by the code that builds the dialog. The two private limit amounts are only shown
 * through toString.
 */
package cn.m4399.operate.recharge.order.post;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 防沉迷字段
 */
public class AddictionModel {
    private String oneLimitMoney;
    private String monthLimitMoney;

    public String tips;
    public boolean isShowDetail;
    public String detailUrl;
    public int buttonNum;
    public int forumsId;
    public String button1Content;
    public String button2Content;

    public long beforeStart;
    public String beforeStartFormat;
    /**
     * Default opacity, kept when the response has no non-empty "transparency" value.
     */
    public float transparency = 0.6f;

    /**
     * Most fields come from the nested "data" object, but before_start, before_start_format and
     * transparency are read from the outer object. Without "data", nothing is set and every field
     * keeps its default. Missing keys become "" or 0 through the opt getters.
     */
    void fillFrom(JSONObject jsonData) {
        JSONObject data = jsonData.optJSONObject("data");
        if (data != null) {
            oneLimitMoney = data.optString("one_limit_money");
            monthLimitMoney = data.optString("month_limit_money");
            tips = data.optString("tips");
            isShowDetail = data.optInt("is_show_detail") == 1;
            detailUrl = data.optString("detail_url");
            buttonNum = data.optInt("button_num");

            forumsId = data.optInt("forums_id");
            button1Content = data.optString("button1_content");
            // The second button text is read only when button_num is exactly 2. For example,
            // button_num 1 leaves button2Content as "".
            button2Content = buttonNum == 2 ? data.optString("button2_content") : "";

            beforeStart = jsonData.optLong("before_start");
            beforeStartFormat = jsonData.optString("before_start_format");

            String transparencyStr = jsonData.optString("transparency");
            if (!TextUtils.isEmpty(transparencyStr)) {
                // A value that is not a number makes Float.parseFloat throw out of this method.
                transparency = Float.parseFloat(transparencyStr);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tips + '\'' +
                ", isShowDetail=" + isShowDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1Content + '\'' +
                ", button2='" + button2Content + '\'' +
                '}';
    }
}
