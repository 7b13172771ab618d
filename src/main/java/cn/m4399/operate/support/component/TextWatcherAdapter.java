package cn.m4399.operate.support.component;

/**
 * The no-op {@link SimpleTextWatcher} under the name some callers use.
 */
public class TextWatcherAdapter extends SimpleTextWatcher {
}
