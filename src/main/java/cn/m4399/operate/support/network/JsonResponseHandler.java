package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Turns a JSON answer into a model. The network layer calls validate and then, when it returns
 * true, parse with the answer's "result" object (the whole body when it has no such object).
 * Implementers name the two steps in several ways: each other name hands on to the next, so
 * overriding any one of them is enough.
 */
public interface JsonResponseHandler {
	default boolean validate(int httpCode, JSONObject json) {
		return isSuccess(httpCode, json);
	}

	default void parse(JSONObject json) {
		setData(json);
	}

	default boolean isSuccess(int httpCode, JSONObject json) {
		return isValid(httpCode, json);
	}

	default boolean isValid(int httpCode, JSONObject json) {
		return isValidResponse(httpCode, json);
	}

	default boolean isValidResponse(int httpCode, JSONObject json) {
		return checkResponse(httpCode, json);
	}

	default boolean checkResponse(int httpCode, JSONObject json) {
		return parseResponse(httpCode, json);
	}

	default boolean parseResponse(int httpCode, JSONObject json) {
		return httpCode == 200 && json != null;
	}

	default void setData(JSONObject json) {
		parseConfig(json);
	}

	default void parseConfig(JSONObject json) {
		applyResponse(json);
	}

	default void applyResponse(JSONObject json) {
		fromJson(json);
	}

	default void fromJson(JSONObject json) {
		parseIdInfo(json);
	}

	default void parseIdInfo(JSONObject json) {
		parseResponse(json);
	}

	default void parseResponse(JSONObject json) {
	}
}
