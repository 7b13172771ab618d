package cn.m4399.operate;

/** QuickLoginManager.init's config: the one-key app id. */
public class QuickLoginConfig {
	private String appId;

	public QuickLoginConfig setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public String getAppId() {
		return appId;
	}
}
