/*
 * Stand-in for the RPC gateway that the SDK's RPC client (ServiceProxyFactory -> RpcInvoker -> SyncRequest ->
 * HttpTransport) posts its calls to. Not the real service: an HTTP server on loopback (a free port) with its own
 * RSA key pair, whose public key a test hands to the client. It unpacks a call the way PayloadCodec packs it
 * (5-digit length + bytes per segment: sign, [RSA-encrypted session key,] data; AES session key; gzip when the
 * query says so), checks the sign (MD5 hex of the data), runs the operation on the call's params and packs
 * {"result": value} back the same way. Operations: "echo" (the first param), "add" (the sum of the params);
 * any other gives 404, a bad sign 400.
 */
package cn.m4399.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RpcGateway {
	public final String publicKey;
	private final KeyPair keys;
	private final HttpServer server;

	private RpcGateway() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
		server.createContext("/rpc", this::serve);
		server.start();
	}

	public static RpcGateway start() throws Exception {
		return new RpcGateway();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/rpc";
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) {
		try {
			Map<String, String> query = new HashMap<>();
			for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			boolean gzip = Boolean.parseBoolean(query.get("gzip"));
			List<byte[]> segments = unpack(ex.getRequestBody().readAllBytes());
			String key = null;
			byte[] data = segments.get(segments.size() - 1);
			if (segments.size() == 3) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
				key = new String(rsa.doFinal(segments.get(1)), StandardCharsets.UTF_8);
				data = aes(Cipher.DECRYPT_MODE, key, data);
			}
			if (gzip) data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
			String text = new String(data, StandardCharsets.UTF_8);
			if (!md5(text).equals(new String(segments.get(0), StandardCharsets.UTF_8))) {
				answer(ex, 400, new byte[0]);
				return;
			}
			JSONArray params = new JSONObject(text).getJSONArray("params");
			Object result;
			switch (query.get("operationType")) {
				case "echo":
					result = params.get(0);
					break;
				case "add":
					long sum = 0;
					for (int i = 0; i < params.length(); i++) sum += params.getLong(i);
					result = sum;
					break;
				default:
					answer(ex, 404, new byte[0]);
					return;
			}
			String reply = new JSONObject().put("result", result).toString();
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			if (gzip) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
					z.write(out);
				}
				out = zipped.toByteArray();
			}
			if (key != null) out = aes(Cipher.ENCRYPT_MODE, key, out);
			answer(ex, 200, pack(md5(reply).getBytes(StandardCharsets.UTF_8), out));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				answer(ex, 500, new byte[0]);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws Exception {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static List<byte[]> unpack(byte[] packed) throws Exception {
		List<byte[]> segments = new ArrayList<>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packed));
		while (in.available() > 0) {
			byte[] header = new byte[5];
			in.readFully(header);
			byte[] segment = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII))];
			in.readFully(segment);
			segments.add(segment);
		}
		return segments;
	}

	private static byte[] pack(byte[]... segments) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] s : segments) {
			out.writeBytes(String.format("%05d", s.length).getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(s);
		}
		return out.toByteArray();
	}

	private static byte[] aes(int mode, String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(data);
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
