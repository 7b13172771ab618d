package cn.m4399.operate;

import android.content.Intent;

/**
 * Hands the order's pay URL to the QQ wallet app.
 */
class QqPayLauncher extends NativeRechargeHandler {

	@Override
	protected Intent createIntent(String url) {
		return super.createIntent(url).setPackage("com.tencent.mobileqq");
	}
}
