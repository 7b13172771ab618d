package cn.m4399.operate.extension.index;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * The page's "CommitComplaintsSuccess" bridge: a submitted complaint or feedback reaches the listener.
 */
public class ComplaintsJSHandler {
    private OnCommitListener listener;

    public void setListener(OnCommitListener listener) {
        this.listener = listener;
    }

    @Keep
    @JavascriptInterface
    public void onCommitSuccess() {
        if (listener != null) {
            listener.onCommitSuccess();
        }
    }

    public interface OnCommitListener {
        void onCommitSuccess();
    }
}
