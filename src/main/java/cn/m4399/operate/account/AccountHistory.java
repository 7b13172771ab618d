package cn.m4399.operate.account;

import cn.m4399.operate.SharedStore;

/**
 * Recent account names are kept as one comma-separated string, newest first, at most MAX_ACCOUNTS.
 */
class AccountHistory {
    private static final String PREFS_NAME = "history_accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final int MAX_ACCOUNTS = 5;

    static void saveAccount(String account) {
        final SharedStore prefs = SharedStore.open(PREFS_NAME);
        String accounts = prefs.getString(KEY_ACCOUNTS, "");
        if (accounts == null) {
            prefs.put(KEY_ACCOUNTS, account);
            return;
        }

        // The new name goes first, its older duplicate is dropped, and at most 4 others are kept.
        // Example: "b,a,c" plus "a" gives "a,b,c". "a,b,c,d,e" plus "f" gives "f,a,b,c,d".
        final String[] existed = accounts.split(",");
        final StringBuilder names = new StringBuilder(account);
        int counter = 0;
        for (String name : existed) {
            if (account.equals(name) || counter >= MAX_ACCOUNTS - 1) {
                continue;
            }
            names.append(",").append(name);
            ++counter;
        }
        accounts = names.toString();
        prefs.put(KEY_ACCOUNTS, accounts).apply();
    }

    static String getAccounts() {
        return SharedStore.open(PREFS_NAME).getString(KEY_ACCOUNTS, "");
    }
}
