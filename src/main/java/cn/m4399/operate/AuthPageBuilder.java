/*
 * Turns a LoginPanel into the settings of the carrier's login SDK. createPageConfig names the
 * SDK's one-key auth page layout and its login button, and createViewConfig registers a click
 * listener for each of the panel's button bindings, by view id.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;

/** Builds the carrier's auth page from the SDK's one-key layout and the panel's buttons. */
class AuthPageBuilder {
	private final LayoutInflater inflater;

	AuthPageBuilder(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	AuthPageConfig createPageConfig(LoginPanel panel) {
		return new AuthPageConfig(ResUtils.getLayoutId("m4399_ope_onekey_auth_page"), ResUtils.getId("m4399_ope_id_btn_onekey_login"));
	}

	AuthViewConfig createViewConfig(LoginPanel panel) {
		AuthViewConfig config = new AuthViewConfig();
		for (LoginPanel.ButtonBinding binding : panel.buttons) {
			config.setClickListener(binding.viewId, binding.listener);
		}
		return config;
	}
}
