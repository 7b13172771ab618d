package cn.m4399.operate;

import java.util.List;

/**
 * Shows the accounts to choose from. The token exchange reports its own error fields here (as a
 * LoginCallback2): they end the login with that code.
 */
public interface AccountListCallback extends LoginCallback2 {
	void showAccounts(String title, List<AccountItem> accounts);

	@Override
	default void onComplete(long code, String message) {
		QuickLoginManager.notifyFailure(QuickLoginManager.getInstance().getLoginListener(), code, message);
	}
}
