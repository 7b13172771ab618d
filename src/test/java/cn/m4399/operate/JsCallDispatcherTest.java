/*
 * Sends JS bridge messages through the dispatcher and reads the answers it hands to its sink. A
 * toast call must show the toast and answer with the same client id. A message with no function
 * must answer with an error code.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JsCallDispatcherTest {
	@Test
	public void answersToastCallAndMissingFunction() throws Exception {
		// Answers may come from another thread, so they go into a blocking queue that is polled
		// with a timeout.
		final BlockingQueue<JsMessage> answers = new LinkedBlockingQueue<>();
		JsCallDispatcher dispatcher = new JsCallDispatcher(RuntimeEnvironment.getApplication(), answers::add);

		JsMessage toast = new JsMessage("call");
		toast.clientId = "c1";
		toast.func = "toast";
		toast.param = new JSONObject().put("content", "hello").put("duration", 3000);
		dispatcher.dispatch(toast);
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		JsMessage answer = answers.poll(5, TimeUnit.SECONDS);
		assertEquals("c1", answer.clientId);
		// The toast callback flag comes back as the string "true".
		assertEquals("true", answer.param.getString("toastCallBack"));

		JsMessage missing = new JsMessage("call");
		missing.clientId = "c2";
		// No func is set, which is what draws the missing-function error.
		dispatcher.dispatch(missing);
		answer = answers.poll(5, TimeUnit.SECONDS);
		assertEquals("c2", answer.clientId);
		assertEquals(JsMessage.ResultCode.MISSING_FUNCTION - 1, answer.param.getInt("error"));
	}
}
