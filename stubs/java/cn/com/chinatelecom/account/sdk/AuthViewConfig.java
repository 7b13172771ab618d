/* Stand-in for the China Telecom login SDK (outside code): the host's own views on the auth page. */
package cn.com.chinatelecom.account.sdk;

import android.util.SparseArray;
import android.view.View;

public class AuthViewConfig {
	final SparseArray<View.OnClickListener> clicks = new SparseArray<>();

	public AuthViewConfig setClickListener(int viewId, View.OnClickListener listener) {
		clicks.put(viewId, listener);
		return this;
	}
}
