/*
 * Answers whether more coupons are available by reading the loaded SDK configuration on the main
 * thread, and reports success with a Status.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/**
 * Whether more coupons can be obtained, from the coupon part of the configuration answer.
 */
public class Tasks {

    public static class Status {
        public final boolean available;

        Status(boolean available) {
            this.available = available;
        }
    }

    public static void query(final ResultCallback<Status> callback) {
        // The callback always runs later on the main thread, even when query is called from that
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConfigResponse.SdkConfig config = SdkContext.getInstance().getSdkConfig();
                // A missing configuration gives false, and so does a null or false flag.
                boolean available = config != null && Boolean.TRUE.equals(config.moreCouponEnabled);
                callback.onResult(new OperationResult<>(OperationResult.CODE_SUCCESS, true, "", new Status(available)));
            }
        });
    }
}
