package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import cn.m4399.operate.ResUtils;

/**
 * Input for the name on an identity card: letters, Chinese characters, spaces and the middle dot.
 */
public class IdCardNameEditText extends ConstraintEditText {

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setConstraints(new TextConstraint() {
            @Override
            public String check(Editable editable, int start, String newText) {
                return newText.matches("[\\p{L} ·•]+") ? ""
                        : ResUtils.getStringById(ResUtils.getStringId("m4399_ope_auth_name_wrong"));
            }
        });
    }
}
