package cn.m4399.operate;

/**
 * A page entry whose label is its own text, or the string resource when the text is empty.
 */
public class PageItem {
    private final String text;
    private final int textResId;

    public PageItem(String text, int textResId) {
        this.text = text;
        this.textResId = textResId;
    }

    public String getText() {
        return text;
    }

    public int getTextResId() {
        return textResId;
    }
}
