package cn.m4399.operate;

/**
 * Writes an uncaught exception's stack to <main dir>/crash/crash.log (FileLogger), then hands it
 * to the handler that was there before.
 */
public final class CrashReporter {
	public static void start() {
		FileLogger.configure(FileUtil.joinPath(OperateSdk.getOptions().getMainDir(), "crash"), "crash.log",
				OperateSdk.getVersion());
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				FileLogger.logThrowable(e);
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
