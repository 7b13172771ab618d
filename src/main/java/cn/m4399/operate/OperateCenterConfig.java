package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * What the game tells the SDK at init: its key, its screen orientation and how to treat a notch.
 */
public class OperateCenterConfig {
	private final String gameKey;
	private final int orientation;
	private final boolean compatNotch;
	private final boolean debugEnabled;

	private OperateCenterConfig(Builder builder) {
		gameKey = builder.gameKey;
		orientation = builder.orientation;
		compatNotch = builder.compatNotch;
		debugEnabled = builder.debugEnabled;
	}

	public String getGameKey() {
		return gameKey;
	}

	/**
	 * One of the ActivityInfo.SCREEN_ORIENTATION_* values, as passed to setRequestedOrientation.
	 */
	public int getOrientation() {
		return orientation;
	}

	public boolean isPortrait() {
		return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
	}

	public boolean compatNotch() {
		return compatNotch;
	}

	/**
	 * Debug mode logs and accepts the test servers' self-signed keys.
	 */
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static class Builder {
		private String gameKey;
		private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		private boolean compatNotch;
		private boolean debugEnabled;

		public Builder setGameKey(String gameKey) {
			this.gameKey = gameKey;
			return this;
		}

		public Builder setOrientation(int orientation) {
			this.orientation = orientation;
			return this;
		}

		public Builder compatNotch(boolean compatNotch) {
			this.compatNotch = compatNotch;
			return this;
		}

		public Builder setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
			return this;
		}

		public OperateCenterConfig build() {
			return new OperateCenterConfig(this);
		}
	}
}
