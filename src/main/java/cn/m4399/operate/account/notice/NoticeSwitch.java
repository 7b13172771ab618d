package cn.m4399.operate.account.notice;

/**
 * Whether notice indicators may show: off until a login succeeds.
 */
public class NoticeSwitch {
    private static final NoticeSwitch INSTANCE = new NoticeSwitch();

    private boolean enabled;

    public static NoticeSwitch getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called once the anti-addiction popups are gone; tells whether indicators may show now.
     */
    public boolean showIfNeeded() {
        return enabled;
    }
}
