/*
 * Identity-number input whose constraint accepts an insertion only when every character is a
 * digit, x or X, and toasts an error otherwise.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import cn.m4399.operate.ResUtils;

/**
 * Input for an identity card number: digits and the check letter X.
 */
public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setConstraints(new TextConstraint() {
            @Override
            public String check(Editable editable, int start, String newText) {
                // A paste of "12a" is refused as a whole. Position and current text are not
                // checked, so X may be typed anywhere and more than once.
                return newText.matches("[0-9xX]+") ? ""
                        : ResUtils.getStringById(ResUtils.getStringId("m4399_ope_auth_serial_wrong"));
            }
        });
    }
}
