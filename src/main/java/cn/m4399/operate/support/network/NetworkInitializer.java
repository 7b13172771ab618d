/*
 * Holds the network settings as package-level statics that HttpRequest and ImageLoader read on
 * each attempt. It also builds, lazily, a four-thread daemon pool and a main-thread Handler. init
 * copies the options over the defaults and builds the SSL pieces again each time it runs.
 */
package cn.m4399.operate.support.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.OperateSdk;

import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Takes the network settings from OperateSdk's options: timeouts and retry count (when set), user
 * agent, and ignoreSslError, which makes HTTPS accept any certificate and host name.
 */
public class NetworkInitializer {
	/**
	 * Milliseconds passed to the connection: 15 seconds each for connect and read unless the
	 * options set them.
	 */
	static int connectTimeout = 15000;
	static int readTimeout = 15000;
	/**
	 * Extra attempts after the first one, so 1 means two tries.
	 */
	static int retryCount = 1;
	static String userAgent;
	static SSLSocketFactory sslFactory;
	static HostnameVerifier hostnameVerifier;
	private static ExecutorService executor;
	private static Handler main;

	public static void init(Context context) {
		OperateSdk.SdkOptions options = OperateSdk.getOptions();
		// Only positive option values replace the current ones, so 0 keeps the default or a value
		// set by an earlier init.
		if (options.connectTimeout > 0) connectTimeout = options.connectTimeout;
		if (options.readTimeout > 0) readTimeout = options.readTimeout;
		if (options.retryCount > 0) retryCount = options.retryCount;
		userAgent = TextUtils.isEmpty(options.userAgent) ? null : options.userAgent;
		// Cleared first, so a later init with ignoreSslError off drops pieces built by an earlier
		// call. perform applies them only when sslFactory is non-null.
		sslFactory = null;
		hostnameVerifier = null;
		if (options.ignoreSslError) {
			try {
				// A TLS context with the TrustAll manager. Any failure to build it is rethrown as
				// IllegalStateException and stops init.
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, new TrustManager[]{new TrustAll()}, null);
				sslFactory = ssl.getSocketFactory();
				hostnameVerifier = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				};
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static synchronized Handler main() {
		if (main == null) main = new Handler(Looper.getMainLooper());
		return main;
	}

	static synchronized ExecutorService executor() {
		if (executor == null) {
			// Daemon threads named "network" do not keep the process alive. At most four calls run
			// at once, and the rest wait in the queue.
			executor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "network");
				t.setDaemon(true);
				return t;
			});
		}
		return executor;
	}

	/**
	 * The empty checks accept every chain, and no issuers are listed.
	 */
	@SuppressLint("CustomX509TrustManager")
	private static class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
