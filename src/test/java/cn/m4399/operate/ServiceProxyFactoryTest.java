/*
 * Builds RPC proxies from an annotated interface and calls a local gateway through them. Each
 * method's OperationType names the operation sent. Secure marks calls that use the gateway's
 * public key, and the gzip option decides whether the body is compressed. Proxies refuse calls on
 * the main thread, so calls run on a separate executor thread. A failed call surfaces as an
 * RpcException that carries the HTTP status and the operation name.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cn.m4399.stub.RpcGateway;

@RunWith(RobolectricTestRunner.class)
public class ServiceProxyFactoryTest {
	/**
	 * Each method maps to the operation named in its OperationType; add is also marked Secure.
	 */
	public interface Calc {
		@OperationType("add")
		@Secure
		long add(int a, int b);

		@OperationType("echo")
		String echo(String text);

		@OperationType("divide")
		String divide(int a, int b);
	}

	private static RpcGateway gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = RpcGateway.start();
		// Points the client's static public key at the gateway's, so secure calls can be read by
		// this gateway.
		CryptoKeys.PUBLIC_KEY = gateway.publicKey;
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	private static Calc proxy(boolean gzip) {
		ServiceOptions options = new ServiceOptions(gateway.url());
		options.gzip = gzip;
		// Each call builds a fresh factory from the application context.
		return new ServiceProxyFactory(RuntimeEnvironment.getApplication()).create(Calc.class, options);
	}

	private static <T> T offMain(Callable<T> call) throws Exception {
		// Runs the call on a new worker thread and waits up to 20 seconds for its result.
		return Executors.newSingleThreadExecutor().submit(call).get(20, TimeUnit.SECONDS);
	}

	@Test
	public void proxyCallsGatewayAndDecodesAnswer() throws Exception {
		final Calc zipped = proxy(true);
		// The add call is sent with gzip on; the echo call with gzip off.
		assertEquals(Long.valueOf(5), offMain(() -> zipped.add(2, 3)));
		final Calc plain = proxy(false);
		assertEquals("hi", offMain(() -> plain.echo("hi")));
	}

	@Test
	public void failedCallCarriesStatusAndOperation() throws Exception {
		final Calc calc = proxy(false);
		try {
			offMain(() -> calc.divide(4, 2));
			fail();
		} catch (ExecutionException e) {
			RpcException cause = (RpcException) e.getCause();
			// The gateway answers divide with 404, and the exception also carries the operation
			// name.
			assertEquals(404, cause.getCode());
			assertEquals("divide", cause.getExtra());
		}
		try {
			// The test thread is Robolectric's main thread, so the proxy throws before sending
			// anything.
			calc.echo("main");
			fail();
		} catch (IllegalThreadStateException e) {
			assertTrue(e.getMessage().contains("main thread"));
		}
	}

	@Test
	public void callsWithOtherIdsAreOtherRequests() {
		HttpRequest first = new HttpRequest(gateway.url());
		first.addParam("id", "1");
		HttpRequest second = new HttpRequest(gateway.url());
		second.addParam("id", "2");
		// Requests to the same URL with different parameter values are not equal.
		assertNotEquals(first, second);
	}
}
