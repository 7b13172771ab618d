/*
 * Polls an order-status URL a bounded number of times and reports one result to a callback. Each
 * poll() spends one attempt and runs a PollTask on the SDK executor. A second later, on the main
 * thread, it reads the outcome: a final code (0 or 3) goes to the callback, and anything else
 * starts the next poll. When attempts run out, the last result seen decides what is reported. The
 * InquiryRule both parses each response and supplies the result used when attempts run out.
 */
package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InquiryPoller {

    static final int INITIAL_RETRY_COUNT = 1;

    private static final OperationResult<Void> PROCESSING = new OperationResult<>(
            2,
            true,
            ResUtils.getStringId("m4399_pay_status_processing_details"));

    /**
     * Attempts left; read by the fragment's tip text and decremented before each request is sent.
     */
    private final AtomicInteger remaining;
    private final String url;
    private final InquiryRule rule;
    private final Handler handler;
    private ResultCallback<Void> callback;
    /**
     * Most recent result read by a completed check, used once attempts run out; stays null if no
     * request ever finished within its second.
     */
    private OperationResult<Void> lastResult;

    public InquiryPoller(int retryTimes, String inquiryUrl, InquiryRule rule,
                         ResultCallback<Void> callback) {
        this.remaining = new AtomicInteger(retryTimes);
        this.url = inquiryUrl;
        this.rule = rule;
        Logger.e("======> %s", toString());
        handler = new Handler(Looper.getMainLooper());

        this.callback = callback;
    }

    int getRemaining() {
        return remaining.get();
    }

    public void poll() {
        final FutureTask<OperationResult<Void>> inquiry =
                new FutureTask<>(new PollTask());
        if (remaining.get() > 0) {
            remaining.addAndGet(-1);
            OperateSdk.getExecutor().execute(inquiry);
            // The check runs on the main looper after a fixed 1000 ms, so each request gets about
            // one second; with retryCount 3 there are at most three requests before the exhausted
            // branch runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OperationResult<Void> result;
                    if (inquiry.isDone()) {
                        try {
                            OperationResult<Void> answer = inquiry.get();
                            // A null answer and a thrown exception both count as processing, which
                            // is not final and so keeps polling.
                            result = null == answer ? PROCESSING : answer;
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            result = PROCESSING;
                        }
                        lastResult = result;
                        if (result.getCode() != 0 &&
                                result.getCode() != 3) {
                            poll();
                        } else {
                            callback.onResult(result);
                            // 结果只回调一次，之后的回调不再生效
                            callback = new ResultCallback<Void>() {
                                @Override
                                public void onResult(OperationResult<Void> result) {
                                }
                            };
                        }
                    } else {
                        // A request still running after a second is cancelled with interruption
                        // and counts as a spent attempt; lastResult is left unchanged.
                        inquiry.cancel(true);
                        poll();
                    }
                }
            }, 1000L);
        } else {
            // If no request finished in time, processing is reported. A network error on the last
            // result becomes code 2 with the no-connection message. Otherwise the rule's onTimeout
            // result is used.
            if (null == lastResult) {
                lastResult = PROCESSING;
            } else if (lastResult.isNetworkError()) {
                lastResult = new OperationResult<Void>(
                        2, true,
                        ResUtils.getStringId("m4399_network_error_no_connection"));
            } else {
                lastResult = rule.onTimeout();
            }
            callback.onResult(lastResult);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + url + '\'' +
                ", mRule=" + rule +
                ", mTimeout=" + remaining +
                '}';
    }

    private class PollTask implements Callable<OperationResult<Void>> {
        private final HttpRequest request;

        PollTask() {
            // The request is built when the task is made, on the thread calling poll, and executed
            // later on the executor thread.
            request = HttpRequest.getInstance().fromUrl(url);
        }

        @Override
        public OperationResult<Void> call() {
            HttpResponse response = request.execute();
            OperationResult<Void> result;
            // Codes 185 (no JSON) and 188 (non-zero response code) are neither 0 nor 3, so the
            // poller treats them as not final and polls again.
            if (response.getCode() == 0) {
                JSONObject json = response.getJson();
                if (json == null) {
                    result = new OperationResult<>(185,
                            false,
                            ResUtils.getStringId("m4399_pay_status_processing_details"));
                } else {
                    result = rule.parse(json);
                }
            } else {
                result = new OperationResult<>(188,
                        false,
                        ResUtils.getStringId("m4399_pay_status_processing_details"));
            }
            return result;
        }
    }
}
