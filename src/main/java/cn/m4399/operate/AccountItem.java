package cn.m4399.operate;

/** One of the accounts bound to the carrier's number; login() negotiates it. */
public class AccountItem {
	private final String id;
	private final String name;
	private final String avatarUrl;

	public AccountItem(String id, String name, String avatarUrl) {
		this.id = id;
		this.name = name;
		this.avatarUrl = avatarUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void login() {
		QuickLoginManager.getInstance().negotiateAccount(this);
	}
}
