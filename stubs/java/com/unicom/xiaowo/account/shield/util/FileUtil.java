/*
 * Stand-in for the China Unicom account-shield SDK (outside code): finds its packed core in the app's assets,
 * writes it to the app's private dir and loads it. The core itself is outside code and not shipped here, so
 * no stream is found and SdkLoader reports its init failure.
 */
package com.unicom.xiaowo.account.shield.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dalvik.system.DexClassLoader;

public class FileUtil {
	private static final String PRIMARY = "uniaccount_core.jar";
	private static final String FALLBACK = "uniaccount_core.bak";
	private static DexClassLoader classLoader;

	public static InputStream openPrimaryStream(Context ctx) {
		return open(ctx, PRIMARY);
	}

	public static InputStream openFallbackStream(Context ctx) {
		return open(ctx, FALLBACK);
	}

	private static InputStream open(Context ctx, String name) {
		try {
			return ctx.getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static String getDexPath(Context ctx) {
		return new File(ctx.getDir("uniaccount", Context.MODE_PRIVATE), PRIMARY).getPath();
	}

	public static void writeDex(Context ctx, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(getDexPath(ctx))) {
			out.write(data);
		}
	}

	public static DexClassLoader loadDex(Context ctx, String path) {
		classLoader = new DexClassLoader(path, ctx.getCodeCacheDir().getPath(), null, ctx.getClassLoader());
		return classLoader;
	}

	public static DexClassLoader getClassLoader() {
		return classLoader;
	}

	public static void cleanUp(Context ctx) {
		new File(getDexPath(ctx)).delete();
	}
}
