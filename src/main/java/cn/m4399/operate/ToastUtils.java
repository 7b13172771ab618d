/*
 * Shows short toasts with the SDK's context from any thread by reposting to the main looper. It
 * starts activities so that a missing handler ends in a toast instead of an exception.
 */
package cn.m4399.operate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts on the main thread, with the app context.
 */
public class ToastUtils {

    public static void show(int resId) {
        show(OperateSdk.getContext().getString(resId));
    }

    public static void show(final CharSequence text) {
        // Off the main thread, the call is posted to the main looper and re-enters show, which
        // then takes the direct branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(OperateSdk.getContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(text);
                }
            });
        }
    }

    public static void startActivity(Intent intent) {
        // NEW_TASK is added because the SDK context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(OperateSdk.getContext(), intent);
    }

    /**
     * Toasts instead of throwing when no app handles the intent.
     */
    public static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            show(ResUtils.getStringId("m4399_ope_no_app_for_intent"));
        }
    }
}
