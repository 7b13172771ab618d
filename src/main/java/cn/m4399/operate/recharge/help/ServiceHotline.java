/*
 * Reads the customer phone number from the SDK config, then either opens the dialer with it or
 * formats it for display by replacing each comma with a localized forwarding string.
 */
package cn.m4399.operate.recharge.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.ResUtils;

public class ServiceHotline {

    public static void dialHotline(Activity activity) {
        // The raw value, commas included, goes into the tel: URI unchanged.
        final String uri = String.format("tel:%s", getRawHotline());
        ToastUtils.startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri
                .parse(uri)));
    }

    public static String getHotlineForDisplay() {
        return getRawHotline()
                .replace(",", ResUtils.getStringById(ResUtils.getStringId("m4399_pay_help_tel_forwarding")));
    }

    private static String getRawHotline() {
        return SdkContext.getInstance().getConfig().customerTel;
    }

}
