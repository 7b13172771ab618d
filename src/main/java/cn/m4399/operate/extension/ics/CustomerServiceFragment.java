/*
 * Hosts a web customer-service page with a native question bar. Text typed in the EditText is sent
 * into the page through JavaScript, and the page can call back through the CustomerServiceJs
 * object exposed as "android"; the user agent carries the user state and game key.
 * KeyboardLayoutListener is registered on the activity's decor view and shares this fragment's
 * rootView and keyboardShown fields: it sets keyboardShown, and onDestroy nulls rootView so its
 * pending work stops. The activity is locked to portrait in onCreate and set back to the
 * configured orientation in onDestroy.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.app.DisplayCutoutHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.TextWatcherAdapter;

import org.json.JSONObject;

public class CustomerServiceFragment extends HtmlFullScreenFragment implements View.OnTouchListener {
    private EditText questionInput;

    /**
     * Decor view that the keyboard listener measures against; it is package-visible for
     * KeyboardLayoutListener and becomes null once the fragment is destroyed.
     */
    View rootView;
    private CustomerServiceJs editorJs;
    /**
     * Set to true by KeyboardLayoutListener when the visible frame is shorter than the parent;
     * read on touch to decide whether to hide the keyboard.
     */
    boolean keyboardShown;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    protected int layoutId() {
        return ResUtils.getLayoutId("m4399_ope_customer_service_fragment");
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initView() {
        super.initView();
        // webView and contentView come from the parent fragment's initView, which has just run.
        questionInput = contentView.findViewById(ResUtils.getIdId("m4399_ope_id_edt_question"));
        editorJs = new CustomerServiceJs(getActivity(), questionInput);
        webView.addJavascriptInterface(editorJs, "android");
        webView.appendUserAgent("State/" + SdkContext.instance().user().state + " GameKey/" + OperateCenter.getInstance().getConfig().getGameKey());

        webView.setOnTouchListener(this);
        initInputView();
    }

    /**
     * Any touch on the page hides the keyboard if it is up; returning false lets the WebView still
     * handle the touch.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (keyboardShown) {
            editorJs.hideSoftInputFromWindow();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and cutout mode are applied before super.onCreate, and only while the
        // activity is alive.
        if (ActivityUtils.isAlive(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DisplayCutoutHelper.applyCutoutMode(getActivity());
        }

        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        if (rootView != null && layoutListener != null) {
            // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < 16) {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            // Nulling rootView makes KeyboardLayoutListener and its posted Adjuster return early
            // if they run after this.
            rootView = null;
        }
        super.onDestroy();
    }

    private void initInputView() {
        final TextView sendButton = contentView.findViewById(ResUtils.getIdId("m4399_ope_id_tv_send"));

        questionInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        questionInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only for non-blank input, so three spaces keep it disabled; the
                // page is also told about every change.
                sendButton.setEnabled(!TextUtils.isEmpty(questionInput.getText().toString().trim()));
                webView.evaluateJs("javascript:window.editorInputStatus();");
            }
        });

        if (ActivityUtils.isAlive(getActivity())) {
            rootView = getActivity().getWindow().getDecorView();
            // The listener watches the whole window so it sees the keyboard resize, and it moves
            // the content view inside the parent view.
            rootView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(createLayoutListener(
                            contentView.findViewById(ResUtils.getIdId("m4399_ope_id_ll_parent")),
                            contentView.findViewById(ResUtils.getIdId("m4399_ope_id_ll_content"))));
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quote the input so it stays a single JS string literal
                webView.evaluateJs("javascript:window.editorRenderData("
                        + JSONObject.quote(questionInput.getText().toString()) + ");");
                // Clearing the input also fires the watcher, which disables send again.
                questionInput.setText("");
                editorJs.hideSoftInputFromWindow();
            }
        });
    }

    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(View parent,
                                                                         final View content) {
        // The listener is kept in a field so onDestroy can unregister this same instance.
        layoutListener = new KeyboardLayoutListener(this, parent, content);
        return layoutListener;
    }

    @Override
    public void onPageError(String title, String url) {
        super.onPageError(title, url);

        // On a load error the question bar is hidden; tapping the error view restores the page and
        // the bar and reloads pageUrl.
        findViewById(ResUtils.getIdId("m4399_ope_ll_question")).setVisibility(View.GONE);
        errorView.findViewById(ResUtils.getIdId("m4399_webview_error_view_container")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        findViewById(ResUtils.getIdId("m4399_ope_ll_question")).setVisibility(View.VISIBLE);
                        webView.loadUrl(pageUrl);
                    }
                });
    }
}
