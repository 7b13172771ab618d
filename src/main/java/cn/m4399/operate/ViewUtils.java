/*
 * Resolves a TextView's colour and a page's label, each preferring a direct value and falling back
 * to a default source.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

public class ViewUtils {

    public static int getTextColor(TextView textView) {
        String tag;
        // A colour string in the tag wins; a tag that Color.parseColor rejects is printed and the
        // default text colour is used instead.
        if ((tag = (String) textView.getTag()) != null) {
            try {
                return Color.parseColor(tag);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        return textView.getTextColors().getDefaultColor();
    }

    public static String resolveText(PageItem page) {
        String ret;
        // Null or empty page text falls back to the page's string resource.
        if (TextUtils.isEmpty(ret = page.getText())) {
            ret = OperateSdk.getContext().getResources().getString(page.getTextResId());
        }
        return ret;
    }
}
