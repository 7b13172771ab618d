package cn.m4399.operate;

class AppUtil {
	static String getPackageName() {
		return OperateSdk.getContext().getPackageName();
	}

	/** The exchange's sign: the md5 of the values joined in their order. */
	static String sign(String accessCode, String authCode, String clientId, String packageName, String username) {
		return HashUtil.hash(accessCode + authCode + clientId + packageName + username);
	}
}
