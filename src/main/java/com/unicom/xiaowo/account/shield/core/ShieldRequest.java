/*
 * Runs one authentication round trip: request stores a once-only ResultCallback, schedules a
 * timeout, then sends through NetworkManager with a freshly generated session key. The timer and
 * the network response both report under this object's lock and null the wrapper afterwards, so
 * whichever comes second finds null and does nothing. Successful data is decrypted with the same
 * session key and URL-decoded before being passed on.
 */
package com.unicom.xiaowo.account.shield.core;

import android.content.Context;

import com.unicom.xiaowo.account.shield.crypto.Crypto;
import com.unicom.xiaowo.account.shield.util.HostReporter;
import com.unicom.xiaowo.account.shield.http.NetworkCallback;
import com.unicom.xiaowo.account.shield.http.NetworkManager;

import java.net.URLDecoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ShieldRequest {
    private ScheduledExecutorService timeoutExecutor;
    private ResultCallback resultWrapper;
    /**
     * Generated per send and needed again to decrypt the response of that send.
     */
    private String sessionKey;

    public interface AuthCallback {
        void onResult(String result);
    }

    /**
     * shutdownNow drops the pending timeout task; any exception while stopping is ignored.
     */
    private void cancelTimeout() {
        try {
            if (timeoutExecutor != null) {
                timeoutExecutor.shutdownNow();
                timeoutExecutor = null;
            }
        } catch (Exception e) {
            // 忽略
        }
    }

    private void sendRequest(Context context, int isCache) {
        sessionKey = Crypto.generateKey();
        NetworkManager.getInstance().request(context, isCache, sessionKey, new NetworkCallback() {
            @Override
            public void onResponse(int code, String body) {
                // Same lock as the timeout task, so only one of the two paths can report.
                synchronized (ShieldRequest.this) {
                    if (resultWrapper == null) {
                        return;
                    }
                    cancelTimeout();

                    // A non-zero code here is a network-level failure, and its body is reported as
                    // the message.
                    if (code == 0) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int resultCode = json.optInt("code");
                            String msg = json.optString("msg");
                            String data = json.optString("data");
                            // For example, a body with code 0 has its data decrypted with
                            // sessionKey, URL-decoded, and then parsed as JSON by
                            // ResultCallback.onSuccess.
                            if (resultCode == 0) {
                                String decrypted = Crypto.decrypt(data, sessionKey);
                                String decoded = URLDecoder.decode(decrypted, "UTF-8");
                                resultWrapper.onSuccess(msg, decoded);
                            } else {
                                // On a server-side error code, the data field is passed through as
                                // the traceId.
                                resultWrapper.onErrorWithTrace(resultCode, msg, data);
                            }
                        } catch (Exception e) {
                            // A body that is not valid JSON or fails decryption is reported as
                            // 10002 with the raw body as traceId.
                            resultWrapper.onErrorWithTrace(10002, "异常" + e.getMessage(), body);
                        }
                    } else {
                        resultWrapper.onError(code, body);
                    }

                    // Cleared on every branch so a late timeout finds nothing to report.
                    resultWrapper = null;
                }
            }
        });
    }

    public void request(Context context, int timeout, int isCache, AuthCallback cb) {
        // Set before the timer and the network call start so both paths can find it.
        resultWrapper = new ResultCallback(cb);
        try {
            cancelTimeout();
            timeoutExecutor = Executors.newScheduledThreadPool(1);
            // Timeout is in milliseconds; a value of 5000 reports code 10000 after five seconds if
            // no response has arrived.
            timeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (ShieldRequest.this) {
                        if (resultWrapper != null) {
                            resultWrapper.onError(10000, "请求超时");
                            resultWrapper = null;
                            cancelTimeout();
                        }
                    }
                }
            }, timeout, TimeUnit.MILLISECONDS);

            sendRequest(context, isCache);
        } catch (Exception e) {
            // Setup failures are only logged; a timer that was already scheduled can still report
            // the timeout.
            HostReporter.error(e.getMessage());
        }
    }
}
