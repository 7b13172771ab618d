/*
 * Turns the raw bytes of a call's answer into the value its method returns, by reading the
 * "result" key of a UTF-8 JSON object.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a call's answer {"result": value} as the service method's return type.
 */
public final class ResponseDecoder {
	private static final String KEY = "result";
	private final Type returnType;
	private final byte[] data;

	public ResponseDecoder(Type returnType, byte[] data) {
		this.returnType = returnType;
		this.data = data;
	}

	public Object decode() {
		// Void methods and absent bodies give null without parsing.
		if (returnType == void.class || data == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
			if (returnType == String.class) return json.getString(KEY);
			if (returnType == int.class || returnType == Integer.class) return json.getInt(KEY);
			if (returnType == long.class || returnType == Long.class) return json.getLong(KEY);
			if (returnType == boolean.class || returnType == Boolean.class) return json.getBoolean(KEY);
			if (returnType == double.class || returnType == Double.class) return json.getDouble(KEY);
			// Any other return type gets the raw JSON value as stored, with no conversion to that
			// type.
			return json.get(KEY);
		} catch (JSONException e) {
			// Bad JSON, a missing key or a value of the wrong kind all surface as RpcException.
			throw new RpcException(e.getMessage());
		}
	}
}
