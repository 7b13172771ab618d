/*
 * Routes JSON messages from page script to native handling and answers through a JsCallback.
 * Incoming text is parsed into a "call" JsMessage with clientId, func, bundleName and param, and
 * dispatched so that the handling runs on the main thread. Only the "toast" function does
 * anything: it shows a Toast and later sends a "callback" message carrying toastCallBack "true"
 * for the same clientId. Failures are reported through sendCallback as an "error" value.
 */
package cn.m4399.operate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsCallDispatcher {

    Context context;
    JsCallback callback;

    public JsCallDispatcher(Context context, JsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * getString and getJSONObject throw when a key is missing or has the wrong type, so any
     * malformed field lands in the catch. An INVALID_MESSAGE reply is sent only if clientId was
     * already read.
     */
    private void handleMessage(String message) {
        JSONObject object;
        JSONObject param;
        String clientId = null;
        try {
            object = new JSONObject(message);
            clientId = object.getString("clientId");

            // Without a clientId there is nobody to answer, so the message is dropped silently.
            if (TextUtils.isEmpty(clientId)) {
                return;
            }

            param = object.getJSONObject("param");
            if (!(param instanceof JSONObject)) {
                param = null;
            }
            String func = object.getString("func");
            String bundleName = object.getString("bundleName");

            JsMessage call = new JsMessage("call");
            call.bundleName = bundleName;
            call.func = func;
            call.param = param;
            call.clientId = clientId;
            dispatch(call);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(clientId)) {
                try {
                    sendCallback(clientId, JsMessage.ResultCode.INVALID_MESSAGE);
                } catch (JSONException e1) {
                }
            }
        }
    }

    /**
     * Runs inline when already on the main looper; otherwise it posts to the main looper, and the
     * caller returns before the work runs.
     */
    private static void runOnMainThread(Runnable run) {
        boolean isUIThread = Looper.getMainLooper() == Looper.myLooper();
        if (isUIThread) {
            run.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(run);
        }
    }

    /**
     * Returns SUCCESS whether or not the message was a toast, so dispatch sends no error reply
     * from this path.
     */
    private int handleToast(JsMessage message) {
        if (null != message && "toast".equals(message.func)) {
            JSONObject json = message.param;
            String content = json.optString("content");
            int duration = json.optInt("duration");
            // The duration is in milliseconds: below 2500 gives LENGTH_SHORT, so 3000 gives
            // LENGTH_LONG.
            int length = duration < 2500 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            Toast.makeText(context, content, length).show();
            final JsMessage messageClone = message;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the timer's thread after this single run.
                    timer.cancel();
                    JSONObject jsonb = new JSONObject();
                    try {
                        jsonb.put("toastCallBack", "true");
                    } catch (JSONException e) {
                    }
                    JsMessage callback = new JsMessage("callback");
                    callback.clientId = messageClone.clientId;
                    callback.param = jsonb;
                    // This reply is sent from the timer's background thread, not the main thread.
                    JsCallDispatcher.this.callback.onMessage(callback);
                }

            }, length);

        }
        return JsMessage.ResultCode.SUCCESS;
    }

    /**
     * Shows the toast from message.param without checking func, then sends the same delayed
     * toastCallBack reply as handleToast.
     */
    private void showToast(JsMessage message) {

        JSONObject json = message.param;
        String content = json.optString("content");
        int duration = json.optInt("duration");
        int length = duration < 2500 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(context, content, length).show();
        final JsMessage messageClone = message;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                JSONObject jsonb = new JSONObject();
                try {
                    jsonb.put("toastCallBack", "true");
                } catch (JSONException e) {
                }
                JsMessage callback = new JsMessage("callback");
                callback.clientId = messageClone.clientId;
                callback.param = jsonb;
                JsCallDispatcher.this.callback.onMessage(callback);
            }
        }, length);
    }

    /**
     * Same toast handling as handleToast, with the dispatcher passed in explicitly for context and
     * callback.
     */
    private static int handleToastStatic(final JsCallDispatcher dispatcher, JsMessage message) {
        if (null != message && "toast".equals(message.func)) {
            JSONObject json = message.param;
            String content = json.optString("content");
            int duration = json.optInt("duration");
            int length = duration < 2500 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            Toast.makeText(dispatcher.context, content, length).show();
            final JsMessage messageClone = message;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JSONObject jsonb = new JSONObject();
                    try {
                        jsonb.put("toastCallBack", "true");
                    } catch (JSONException e) {
                    }
                    JsMessage callback = new JsMessage("callback");
                    callback.clientId = messageClone.clientId;
                    callback.param = jsonb;
                    dispatcher.callback.onMessage(callback);
                }

            }, length);

        }
        return JsMessage.ResultCode.SUCCESS;
    }

    private static void sendCallbackStatic(JsCallDispatcher dispatcher, String clientId, int code) throws JSONException {
        dispatcher.sendCallback(clientId, code);
    }

    private static JsCallback getCallback(JsCallDispatcher dispatcher) {
        return dispatcher.callback;
    }

    /**
     * An empty func is answered at once with MISSING_FUNCTION. Otherwise the toast handling runs
     * on the main thread, and any non-success code is sent back for the message's clientId.
     */
    public final void dispatch(final JsMessage message) throws JSONException {
        if (TextUtils.isEmpty(message.func)) {
            sendCallback(message.clientId, JsMessage.ResultCode.MISSING_FUNCTION);
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int code = handleToast(message);
                if (code != JsMessage.ResultCode.SUCCESS) {
                    try {
                        sendCallbackStatic(JsCallDispatcher.this, message.clientId, code);
                    } catch (JSONException e) {
                    }
                }
            }
        };

        runOnMainThread(runnable);
    }

    /**
     * callback
     *
     * @param clientId callback id
     * @param error    error code
     * @throws JSONException
     */
    public final void sendCallback(String clientId, int error) throws JSONException {
        // A message without a clientId cannot be matched by the page, so no reply is sent.
        if (TextUtils.isEmpty(clientId))
            return;

        JSONObject param = new JSONObject();
        // The reported error is the code minus one, so a code of 1 is sent as 0.
        param.put("error", error - 1);

        JsMessage callback = new JsMessage("callback");
        callback.param = param;
        callback.clientId = clientId;
        this.callback.onMessage(callback);
    }
}
