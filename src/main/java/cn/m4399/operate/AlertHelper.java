package cn.m4399.operate;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;

/**
 * A message dialog with one confirm button; the message may carry HTML markup.
 */
public class AlertHelper {

    public static void show(Activity activity, int messageId) {
        show(activity, activity.getString(messageId));
    }

    public static void show(Activity activity, CharSequence message) {
        if (!ActivityUtils.isAlive(activity)) return;
        new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(message.toString()))
                .setPositiveButton(ResUtils.getStringId("m4399_action_confirm"), null)
                .show();
    }
}
