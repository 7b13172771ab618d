/*
 * Edit text whose insertions go through an input filter that asks the constraint. A non-empty
 * answer is toasted and the insertion dropped. Each setter rebuilds the whole filter array, so it
 * replaces any filters set before, including length limits from XML.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.m4399.operate.ToastUtils;

/**
 * Edit text that refuses an insertion its {@link TextConstraint} rejects, showing the rule's
 * message instead; setConstraintLength caps the length.
 */
public class ConstraintEditText extends EditText {
    private TextConstraint constraint;
    private int maxLength;

    public ConstraintEditText(Context context) {
        super(context);
    }

    public ConstraintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConstraints(TextConstraint constraint) {
        this.constraint = constraint;
        applyFilters();
    }

    public void setConstraintLength(int maxLength) {
        this.maxLength = maxLength;
        applyFilters();
    }

    private void applyFilters() {
        InputFilter check = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions have start == end and are always allowed, as is any edit while no
                // constraint is set.
                if (constraint == null || start == end) {
                    return null;
                }
                // Only the inserted part is checked, along with the current text and the insert
                // position. A paste is checked as a whole, so one bad character rejects all of it.
                String message = constraint.check(getText(), dstart, source.subSequence(start, end).toString());
                if (TextUtils.isEmpty(message)) {
                    return null;
                }
                ToastUtils.show(message);
                // Returning "" replaces the insertion with nothing, while null keeps it.
                return "";
            }
        };
        // The length cap is added only when maxLength is positive, and it runs after the check.
        setFilters(maxLength > 0 ? new InputFilter[]{check, new InputFilter.LengthFilter(maxLength)}
                : new InputFilter[]{check});
    }
}
