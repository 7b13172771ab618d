package cn.m4399.operate;

/**
 * What a proxy needs for its calls: the gateway address, the transport and the service options.
 */
public interface ProxyConfig {
	String getAddress();

	Transport getTransport();

	ServiceOptions getOptions();

	boolean isEnabled();
}
