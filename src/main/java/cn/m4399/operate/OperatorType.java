/*
 * Maps the SIM's operator code to one of four carriers. Each carrier gives resource ids for its
 * login title, logo and privacy text, and creates the login helper used for it. detect reads the
 * operator code from the telephony service and checks it against fixed lists of codes. An
 * unmatched code, or a missing telephony service, yields Other. Other returns 0 for every resource
 * id and null for the helper, so callers must check for both before using them.
 */
package cn.m4399.operate;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.account.onekey.wo.WoAccountService;

public enum OperatorType {

	Mobile {
		@Override
		public int getSpTitleId() {
			return ResUtils.getStringId("m4399_login_sp_mobile");
		}

		@Override
		public int getLogoId() {
			return ResUtils.getDrawableId("mobile_account_default_app_logo");
		}

		@Override
		public int getPrivacyProtocolId() {
			return ResUtils.getStringId("m4399_login_privacy_protocol_mobile");
		}

		@Override
		public LoginHelper createLoginHelper() {
			return new CtLoginProvider();
		}
	},

	Unicom {
		@Override
		public int getSpTitleId() {
			return ResUtils.getStringId("m4399_login_sp_unicom");
		}

		@Override
		public int getLogoId() {
			return ResUtils.getDrawableId("unicom_account_default_app_logo");
		}

		@Override
		public int getPrivacyProtocolId() {
			return ResUtils.getStringId("m4399_login_privacy_protocol_unicom");
		}

		@Override
		public LoginHelper createLoginHelper() {
			return new WoAccountService();
		}
	},

	Telecom {
		@Override
		public int getSpTitleId() {
			return ResUtils.getStringId("m4399_login_sp_telecom");
		}

		@Override
		public int getLogoId() {
			return ResUtils.getDrawableId("ct_account_default_app_logo");
		}

		@Override
		public int getPrivacyProtocolId() {
			return ResUtils.getStringId("m4399_login_privacy_protocol_telecom");
		}

		@Override
		public LoginHelper createLoginHelper() {
			return new CtLoginProvider();
		}
	},

	Other {
		@Override
		public int getSpTitleId() {
			// 0 is not a valid resource id, so callers must not display it.
			return 0;
		}

		@Override
		public int getLogoId() {
			return 0;
		}

		@Override
		public int getPrivacyProtocolId() {
			return 0;
		}

		@Override
		public LoginHelper createLoginHelper() {
			// No login helper exists for an unrecognised operator, so callers must check for null.
			return null;
		}
	};

	public abstract int getSpTitleId();

	public abstract int getLogoId();

	public abstract int getPrivacyProtocolId();

	public abstract LoginHelper createLoginHelper();

	public static OperatorType detect() {
		TelephonyManager tm = (TelephonyManager) OperateSdk.getContext()
			.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return Other;
		}

		// getSimOperator gives the SIM's mobile country code followed by its network code as one
		// string; for example "46001" matches the Unicom list below.
		String operator = tm.getSimOperator();
		// This logs the operator code at error level on every detection.
		Logger.e("************* %s", operator);
		if ("46000".equals(operator) || "46002".equals(operator)
			|| "46004".equals(operator) || "46007".equals(operator)) {
			return Mobile;
		}
		if ("46001".equals(operator) || "46006".equals(operator)
			|| "46009".equals(operator)) {
			return Unicom;
		}
		if ("46003".equals(operator) || "46005".equals(operator)
			|| "46011".equals(operator)) {
			return Telecom;
		}

		return Other;
	}
}
