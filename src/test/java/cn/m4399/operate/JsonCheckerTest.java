/*
 * Checks JSON answers. PopupInfo's validate wants a code of 200 and a non-empty result.
 * JsonChecker's chained rules walk a key path and check a value, a type, a key's existence or
 * non-emptiness. The first rule that fails makes the check false.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonCheckerTest {

	private static boolean valid(String json) throws Exception {
		// Validates against an expected code of 200.
		return new PopupInfo().validate(200, new JSONObject(json));
	}

	@Test
	public void answerNeedsCode200AndNonEmptyResult() throws Exception {
		assertTrue(valid("{\"code\":200,\"result\":{\"a\":1}}"));
		// The code may come as the number 200 or the string "200".
		assertTrue(valid("{\"code\":\"200\",\"result\":\"x\"}"));
		assertFalse(valid("{\"code\":201,\"result\":{\"a\":1}}"));
		// An empty string, an empty array, or a missing code or result each make the answer
		// invalid.
		assertFalse(valid("{\"code\":200,\"result\":\"\"}"));
		assertFalse(valid("{\"code\":200,\"result\":[]}"));
		assertFalse(valid("{\"code\":200}"));
		assertFalse(valid("{\"result\":\"x\"}"));
	}

	@Test
	public void nestedKeysTypesAndExistence() throws Exception {
		JSONObject src = new JSONObject("{\"result\":{\"stat\":\"success\",\"n\":null,\"list\":[1]}}");
		assertTrue(new JsonChecker().requireValue("success", "result", "stat")
				.requireType(org.json.JSONArray.class, "result", "list")
				.requireKey("result", "n").check(src));
		assertFalse(new JsonChecker().requireKey("result", "missing").check(src));
		assertFalse(new JsonChecker().requireNotEmpty("nothing", "stat").check(src));
		assertFalse(new JsonChecker().requireType(String.class, "result", "list").check(src));
		// The first failing rule decides, whatever follows.
		assertFalse(new JsonChecker().requireValue("failed", "result", "stat")
				.requireKey("result").check(src));
		// With no rules, every source passes.
		assertTrue(new JsonChecker().check(src));
	}
}
