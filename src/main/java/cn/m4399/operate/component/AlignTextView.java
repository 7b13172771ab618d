/*
 * Text view that renders HTML with a given colour, text size and line spacing, and hides itself
 * when the text is empty. Each link becomes a click that hands the link's URL to the listener set
 * with setOnALabelClick instead of opening it. setAlignText does the work; setContent first
 * resolves a colour resource, and the other four text setters forward to setContent.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;

/**
 * Text view for short HTML texts: colour, line spacing (dp) and size (sp) are set with the text,
 * an empty text hides the view, and a click on an &lt;a&gt; label hands its href to the listener
 * set with setOnALabelClick. The setters under their several names do the same.
 */
public class AlignTextView extends TextView {
    private ResultCallback<String> labelListener;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnALabelClick(ResultCallback<String> listener) {
        this.labelListener = listener;
    }

    /** The text with a colour value (not a resource id). */
    public void setAlignText(String html, int color, float spacingDp, int sizeSp) {
        // Visibility is set before the early return, so an empty text hides the view but keeps the
        // old text, colour and size.
        setVisibility(TextUtils.isEmpty(html) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(html)) {
            return;
        }
        setTextColor(color);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // Spacing is added as extra pixels with a multiplier of 1; for 4 dp on a screen of density
        // 2, that is 8 px between lines.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                getResources().getDisplayMetrics()), 1f);
        setText(linkify(Html.fromHtml(html)));
        // Without LinkMovementMethod, the clickable spans would not receive clicks.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** The text with a colour resource id. */
    public void setContent(String html, int colorId, float spacingDp, int sizeSp) {
        setAlignText(html, ResUtils.getColor(colorId), spacingDp, sizeSp);
    }

    /**
     * This overload takes HTML and a colour resource id, unlike the inherited
     * setText(CharSequence).
     */
    public void setText(String html, int colorId, float spacingDp, int sizeSp) {
        setContent(html, colorId, spacingDp, sizeSp);
    }

    public void setStyledText(String html, int colorId, float spacingDp, int sizeSp) {
        setContent(html, colorId, spacingDp, sizeSp);
    }

    public void updateStyledText(String html, int colorId, float spacingDp, int sizeSp) {
        setContent(html, colorId, spacingDp, sizeSp);
    }

    public void setAlignedText(String html, int colorId, float spacingDp, int sizeSp) {
        setContent(html, colorId, spacingDp, sizeSp);
    }

    public void setHorizontalSpacing(float spacingDp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, getResources().getDisplayMetrics());
        // Letter spacing is measured in ems, so the pixels are divided by the current text size: 2
        // dp at density 2 with 40 px text gives 4 / 40 = 0.1 em. A later size change therefore
        // alters the visible spacing.
        setLetterSpacing(px / getTextSize());
    }

    public void setVerticalSpacing(float spacingDp) {
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                getResources().getDisplayMetrics()), 1f);
    }

    private CharSequence linkify(Spanned text) {
        SpannableStringBuilder sp = new SpannableStringBuilder(text);
        for (final URLSpan span : sp.getSpans(0, sp.length(), URLSpan.class)) {
            int start = sp.getSpanStart(span);
            int end = sp.getSpanEnd(span);
            // Each URLSpan is swapped for a ClickableSpan over the same range, so a link never
            // opens by itself, and with no listener a click does nothing.
            sp.removeSpan(span);
            sp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (labelListener != null) {
                        labelListener.onResult(new OperationResult<String>(OperationResult.SUCCESS_RESULT, span.getURL()));
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }
}
