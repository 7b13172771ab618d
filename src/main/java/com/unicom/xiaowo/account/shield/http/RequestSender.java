/*
 * Runs HTTPS requests on a shared pool of five threads and delivers each response string to its
 * callback on that pool thread. A single lazily created instance holds the pool, so all callers
 * share its queue.
 */
package com.unicom.xiaowo.account.shield.http;

import android.net.Network;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestSender {
    private ExecutorService executor;
    private static volatile RequestSender instance;

    private RequestSender() {
        // At most five requests run at once; further submissions wait in the pool's queue.
        executor = Executors.newFixedThreadPool(5);
    }

    public interface SendCallback {
        void onResult(String result);
    }

    public static RequestSender getInstance() {
        if (instance == null) {
            synchronized (RequestSender.class) {
                if (instance == null) {
                    instance = new RequestSender();
                }
            }
        }
        return instance;
    }

    /**
     * Returns immediately; the callback runs later on a pool thread, not on the caller's thread.
     */
    public void send(final String url, final HashMap<String, String> params, final Network net, final SendCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // If requestHttps or the callback throws, the error is only printed and the
                    // callback receives nothing.
                    callback.onResult(new NetworkFetcher().requestHttps(url, params, net));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
