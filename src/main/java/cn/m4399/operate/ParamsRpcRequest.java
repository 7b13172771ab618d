/*
 * Serialises the stored id, operation type and arguments into one UTF-8 JSON object. It merges in
 * the params map inherited from RpcRequest as top-level keys.
 */
package cn.m4399.operate;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call's arguments as a JSON body: {"id", "operationType", "params": [args...]} plus the extra
 * parameters.
 */
public final class ParamsRpcRequest extends RpcRequest {
	private final int id;
	private final String operationType;
	private final Object[] args;

	public ParamsRpcRequest(int id, String operationType, Object[] args) {
		this.id = id;
		this.operationType = operationType;
		this.args = args;
	}

	@Override
	public byte[] toBytes() {
		try {
			JSONArray array = new JSONArray();
			// Null args give an empty params array rather than a missing key.
			if (args != null) {
				for (Object arg : args) {
					// wrap turns each argument into a JSON-ready value, such as a collection into
					// a JSON array.
					array.put(JSONObject.wrap(arg));
				}
			}
			JSONObject json = new JSONObject().put("id", id).put("operationType", operationType).put("params", array);
			if (params != null) {
				// Extra params are put after the fixed keys, so an entry named id, operationType
				// or params replaces that key.
				for (Map.Entry<String, Object> e : params.entrySet()) {
					json.put(e.getKey(), JSONObject.wrap(e.getValue()));
				}
			}
			return json.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			// JSON errors surface as the unchecked RpcException.
			throw new RpcException(e.getMessage());
		}
	}
}
