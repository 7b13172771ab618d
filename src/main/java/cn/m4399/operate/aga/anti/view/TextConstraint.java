package cn.m4399.operate.aga.anti.view;

import android.text.Editable;

/**
 * Rule for text typed into a {@link ConstraintEditText}.
 */
public interface TextConstraint {
    /**
     * @return "" when newText may be inserted into editable at start, else the message to show
     */
    String check(Editable editable, int start, String newText);
}
