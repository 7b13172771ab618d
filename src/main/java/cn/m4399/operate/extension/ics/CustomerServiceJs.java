/*
 * JavaScript bridge for a customer-service web page. Each @JavascriptInterface method, which
 * WebView calls off the main thread, posts a message code to a handler on the main looper, and the
 * handler performs the matching UI action on the hosting activity. Codes 0 to 4 map to focusing
 * the question field with the keyboard, opening the feedback page, closing the user-center screens
 * and finishing the activity, opening a URL in an HTML fragment, and opening the dialer. device()
 * returns its value directly without going through the handler.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.extension.index.UserCenterUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Kept from shrinking and renaming because its methods are looked up by name from JavaScript.
 */
@Keep
public class CustomerServiceJs {
    private final EditText edtQuestion;
    private final FragmentActivity fragmentActivity;

    public CustomerServiceJs(FragmentActivity activity, EditText editText) {
        fragmentActivity = activity;
        edtQuestion = editText;
    }

    /**
     * Bound to the main looper so work requested from JavaScript touches views and the activity on
     * the UI thread; every message is ignored when either constructor argument was null, and codes
     * other than 0 to 4 do nothing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (fragmentActivity != null && edtQuestion != null) {
                if (msg.what == 0) {
                    showSoftInputFromWindow();
                } else if (msg.what == 1) {
                    showFeedbackFullScreenDialog();
                } else if (msg.what == 2) {
                    UserCenterUtils.sendCloseBroadcast(fragmentActivity);
                    fragmentActivity.finish();
                } else if (msg.what == 3) {
                    HtmlFragment.builder().fragment(HtmlFragment.class).
                            url((String) msg.obj)
                            .launch(fragmentActivity, OperateActivity.class);
                } else if (msg.what == 4) {
                    // The number is concatenated into a tel: URI, so makePhone("12345") opens the
                    // dialer on tel:12345; ACTION_DIAL only fills in the dialer and does not place
                    // the call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                    dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragmentActivity.startActivity(dialIntent);
                }
            }
        }
    };

    /**
     * Loads the feedback page address with the complaintAdd type, then shows FeedbackFragment with
     * the returned title; if the load fails nothing opens, since loadGameUrl then only shows a
     * toast.
     */
    private void showFeedbackFullScreenDialog() {
        ComplaintHelper.loadGameUrl(fragmentActivity, ComplaintHelper.TYPE_COMPLAINT_ADD,
                new ResultCallback<ComplaintHelper.GameUrlInfo>() {
                    @Override
                    public void onResult(OperationResult<ComplaintHelper.GameUrlInfo> result) {
                        ComplaintHelper.GameUrlInfo info = result.getData();
                        HtmlFragment.builder().fragment(FeedbackFragment.class)
                                .title(info.title)
                                .url(UrlUtils.appendQuery(info.url, "sdk_version=" + SdkContext.getSdkVersion()))
                                .show(fragmentActivity);
                    }
                });
    }

    @JavascriptInterface
    public void inputQuestion() {
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void startFeedback() {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void backToGame() {
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void startPage(String url) {
        Message msg = new Message();
        msg.what = 3;
        // The URL travels in msg.obj and is cast back to a String by the handler for code 3.
        msg.obj = url;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void makePhone(String number) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = number;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public String device() {
        return SdkContext.getInstance().getDevice();
    }

    /**
     * Makes the field focusable in touch mode before requesting focus, moves the cursor to the end
     * of the current text, then asks the input method to show the keyboard; a null
     * InputMethodManager skips only the keyboard step.
     */
    void showSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        edtQuestion.setSelection(edtQuestion.length());
        InputMethodManager imm = (InputMethodManager) edtQuestion.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(edtQuestion, 0);
        }
    }

    /**
     * Counterpart of showSoftInputFromWindow that hides the keyboard for the field's window and
     * moves the cursor back to the start; it has no JavaScript entry point.
     */
    void hideSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) edtQuestion.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        edtQuestion.setSelection(0);
    }

}
