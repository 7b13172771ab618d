/*
 * Collects the init options. getName joins the package name with a debug marker: "com.game" with
 * debug on gives "com.game:debug", and no context gives "" or ":debug".
 */
package cn.m4399.operate;

import android.content.Context;

/** QuickLoginManager.init's request: the context and the debug switch. */
public class QuickLoginRequest {
	private boolean debug;
	private Context context;

	public QuickLoginRequest setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public QuickLoginRequest setContext(Context context) {
		this.context = context;
		return this;
	}

	public String getName() {
		return (context != null ? context.getPackageName() : "") + (debug ? ":debug" : "");
	}
}
