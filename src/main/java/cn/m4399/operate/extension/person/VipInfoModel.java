/*
 * Holds the four editable profile fields as strings and fills them from the JSON returned by the
 * load request. It supplies the checks the dialog runs: equality of two snapshots, all-empty, and
 * validation returning a string resource id or 0. It also converts the birthday between
 * "yyyy-MM-dd" text and the three ints the date picker uses.
 */
package cn.m4399.operate.extension.person;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.network.JsonResponseHandler;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class VipInfoModel implements JsonResponseHandler, Cloneable {
    /**
     * Two null models count as the same and a single null as different; otherwise the four fields
     * are compared with TextUtils.equals.
     */
    static boolean isSameInfo(@Nullable VipInfoModel a, @Nullable VipInfoModel b) {
        return a == null && b == null ||
                a != null && b != null &&
                        TextUtils.equals(a.realName, b.realName) &&
                        TextUtils.equals(a.birthday, b.birthday) &&
                        TextUtils.equals(a.qqAccount, b.qqAccount) &&
                        TextUtils.equals(a.phoneNo, b.phoneNo);
    }

    @Override
    public boolean isSuccess(int statusCode, @NonNull JSONObject jsonData) {
        // Only the status code decides success; the body is not inspected.
        return statusCode == 200;
    }

    @Override
    public void fromJson(@NonNull JSONObject json) {
        // The "" defaults keep every field non-null, as the dialog's watchers and
        // cleanerVisibility expect.
        realName = json.optString("personal_realname", "");
        birthday = json.optString("personal_birthday", "");
        qqAccount = json.optString("personal_qq", "");
        phoneNo = json.optString("personal_phone", "");
    }

    String realName = "";
    String birthday = "";
    String qqAccount = "";
    String phoneNo = "";

    void setBirthday(int year, int monthOfYear, int dayOfMonth) {
        // Example: setBirthday(1990, 4, 7) gives "1990-05-07".
        birthday = String.format(
                Locale.CHINA, "%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
    }

    // Months are zero-based, as DatePickerDialog expects
    int[] toDateParts() {
        if (TextUtils.isEmpty(birthday)) {
            Calendar now = Calendar.getInstance();
            return new int[]{
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            };
        }

        // Example: "1990-05-07" splits into {1990, 4, 7}, with the month made zero-based.
        String[] ymd = birthday.split("-");
        return new int[]{
                Integer.parseInt(ymd[0]),
                Integer.parseInt(ymd[1]) - 1,
                Integer.parseInt(ymd[2])
        };
    }

    boolean isAllEmpty() {
        return TextUtils.isEmpty(realName) &&
                TextUtils.isEmpty(birthday) &&
                TextUtils.isEmpty(qqAccount) &&
                TextUtils.isEmpty(phoneNo);
    }

    /**
     * The first failing check wins, in this order: birthday, QQ, phone; real name is not checked,
     * and the phone must be exactly 11 characters, so an empty phone fails.
     */
    int validate() {
        if (TextUtils.isEmpty(birthday)) {
            return ResUtils.getStringId("m4399_ope_vip_info_birthday_length_wrong");
        } else if (TextUtils.isEmpty(qqAccount)) {
            return ResUtils.getStringId("m4399_ope_vip_info_qq_length_wrong");
        } else if (phoneNo != null && phoneNo.length() != 11) {
            return ResUtils.getStringId("m4399_ope_vip_info_phone_length_wrong");
        }
        return 0;
    }

    VipInfoModel copy() {
        VipInfoModel copy = null;
        try {
            // The clone is shallow, but every field is an immutable String, so later edits to the
            // copy leave the source unchanged.
            copy = (VipInfoModel) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        return "VipInfoModel{" +
                "realName='" + realName + '\'' +
                ", birthday='" + birthday + '\'' +
                ", qqAccount='" + qqAccount + '\'' +
                ", phoneNo='" + phoneNo + '\'' +
                '}';
    }
}
