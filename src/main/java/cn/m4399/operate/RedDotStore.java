package cn.m4399.operate;

/**
 * Which messages the user has seen, kept in preferences.
 */
public class RedDotStore {
    private static final String NAME = "red_dot";

    public boolean isVisited(String msgId) {
        return Preferences.of(NAME).getAll().containsKey(msgId);
    }
}
