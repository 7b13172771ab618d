/*
 * Stand-in for the China Telecom login SDK (outside code, a sign-in service): its auth page, an activity of its
 * own that openAuthActivity starts and finishAuthActivity closes, so the host's views on it carry this activity.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final CtAuth auth = CtAuth.getInstance();
		auth.page = this;
		setContentView(auth.pageConfig.layoutId);
		for (int i = 0; i < auth.viewConfig.clicks.size(); i++) {
			View view = findViewById(auth.viewConfig.clicks.keyAt(i));
			if (view != null) {
				view.setOnClickListener(auth.viewConfig.clicks.valueAt(i));
			}
		}
		findViewById(auth.pageConfig.loginButtonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				auth.login();
			}
		});
	}

	@Override
	public void onBackPressed() {
		CtAuth.getInstance().cancel();
	}
}
