package cn.m4399.operate;

/**
 * Creates a proxy for a service interface whose methods are carried out as remote calls.
 */
public abstract class ProxyFactory {
	public abstract <T> T create(Class<T> serviceClass, ServiceOptions options);
}
