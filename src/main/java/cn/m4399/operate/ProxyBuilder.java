/*
 * Turns a service interface into a dynamic proxy backed by remote calls. Each build makes its own
 * RpcClient and RpcInvoker around the shared config. The handler sends every call, including
 * equals, hashCode and toString, to invoker.invoke with its Method and arguments.
 */
package cn.m4399.operate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds a dynamic proxy whose every method call goes to one RpcInvoker.
 */
public final class ProxyBuilder {
	private final ProxyConfig config;

	public ProxyBuilder(ProxyConfig config) {
		this.config = config;
	}

	public <T> T build(Class<T> serviceClass) {
		final RpcClient client = new RpcClient(config);
		final RpcInvoker invoker = new RpcInvoker(new RpcConfig() {
			@Override
			public RpcClient getClient() {
				return client;
			}
		});
		return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[]{serviceClass},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return invoker.invoke(method, args);
					}
				}));
	}
}
