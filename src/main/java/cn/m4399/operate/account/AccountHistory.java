package cn.m4399.operate.account;

import cn.m4399.operate.Preferences;

/**
 * Recent account names are kept as one comma-separated string, newest first, at most MAX_ACCOUNTS.
 */
class AccountHistory {
    private static final String PREFS_NAME = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final int MAX_ACCOUNTS = 5;

    static void saveAccount(String account) {
        final Preferences prefs = Preferences.of(PREFS_NAME);
        String accounts = prefs.getString(KEY_ACCOUNTS, "");
        if (accounts == null) {
            prefs.edit().putString(KEY_ACCOUNTS, account).commit();
            return;
        }

        // The new name goes first, its older duplicate and empty names are dropped, and at most 4
        // others are kept.
        // Example: "b,a,c" plus "a" gives "a,b,c". "a,b,c,d,e" plus "f" gives "f,a,b,c,d".
        final String[] existed = accounts.split(",");
        final StringBuilder names = new StringBuilder(account);
        int counter = 0;
        for (String name : existed) {
            if (account.equals(name) || name.isEmpty() || counter >= MAX_ACCOUNTS - 1) {
                continue;
            }
            names.append(",").append(name);
            ++counter;
        }
        accounts = names.toString();
        prefs.edit().putString(KEY_ACCOUNTS, accounts).commit();
    }

    static String getAccounts() {
        return Preferences.of(PREFS_NAME).getString(KEY_ACCOUNTS, "");
    }
}
