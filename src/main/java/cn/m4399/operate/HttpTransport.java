package cn.m4399.operate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;

/**
 * Posts a call to the gateway: the body, signed (MD5 hex) and packed by a PayloadCodec, goes out with the
 * request's id, operationType and gzip as query parameters, and the same codec reads the answer.
 * An HTTP status other than 200 fails the future with a TransportException of that status.
 */
public final class HttpTransport implements Transport {
	private static HttpTransport instance;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	public static synchronized HttpTransport getInstance(Context context) {
		if (instance == null) {
			instance = new HttpTransport();
		}
		return instance;
	}

	@Override
	public Future<?> send(final HttpRequest request) {
		return executor.submit(new Callable<BasePacket>() {
			@Override
			public BasePacket call() throws Exception {
				return post(request);
			}
		});
	}

	private BasePacket post(HttpRequest request) throws Exception {
		// RpcInvoker hands a method's @Secure down as the request's allowRetry flag (SyncRequest's last parameter).
		PayloadCodec codec = new PayloadCodec(request.isAllowRetry());
		String data = new String(request.getBody(), StandardCharsets.UTF_8);
		BinaryPayload payload = codec.encode(new TextPayload(HashUtil.hash(data), data),
				Boolean.parseBoolean(request.getParam("gzip")));
		String operationType = request.getParam("operationType");
		String query = "id=" + CodecUtils.urlEncode(request.getParam("id")) + "&operationType="
				+ CodecUtils.urlEncode(operationType) + "&gzip=" + payload.compressed;

		HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl() + "?" + query).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", request.getContentType());
			for (Header header : request.getHeaders()) {
				conn.addRequestProperty(header.getName(), header.getValue());
			}
			try (OutputStream out = conn.getOutputStream()) {
				out.write(payload.data);
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new TransportException(status, conn.getResponseMessage());
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					answer.write(buffer, 0, n);
				}
			}
			TextPayload text = codec.decode(new BinaryPayload(payload.compressed, answer.toByteArray()));
			byte[] result = text == null || text.data == null ? null : text.data.getBytes(StandardCharsets.UTF_8);
			return result == null ? null : new Packet(null, status, operationType, result);
		} finally {
			conn.disconnect();
		}
	}
}
