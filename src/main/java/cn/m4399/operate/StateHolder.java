/*
 * Holds a flag that starts false and a text that starts empty; callers use the public fields,
 * since the accessors are private.
 */
package cn.m4399.operate;

/**
 * 状态持有者，维护基本状态（可用-不可用）和扩展文本
 */
public class StateHolder {

    public boolean enabled = false;
    public String text = "";

    private boolean isEnabled() {
        return enabled;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private String getText() {
        return text;
    }

    private void setText(String text) {
        this.text = text;
    }
}
