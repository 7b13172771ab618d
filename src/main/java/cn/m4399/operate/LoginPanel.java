/*
 * Bindings collect in call order through the chainable addButtons, and the package reads the list
 * directly.
 */
package cn.m4399.operate;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The buttons the game binds on the carrier's auth page. */
public class LoginPanel {
	final List<ButtonBinding> buttons = new ArrayList<>();

	public LoginPanel addButtons(ButtonBinding... bindings) {
		// Repeated calls append, so binding the same view id twice keeps both entries.
		Collections.addAll(buttons, bindings);
		return this;
	}

	public static class ButtonBinding {
		final int viewId;
		final View.OnClickListener listener;

		public ButtonBinding(int viewId, View.OnClickListener listener) {
			this.viewId = viewId;
			this.listener = listener;
		}
	}
}
