package cn.m4399.operate;

/**
 * The side of a proxy's config that SyncRequest reads for each call.
 */
public final class RpcClient {
	private final ProxyConfig config;

	public RpcClient(ProxyConfig config) {
		this.config = config;
	}

	public String getUrl() {
		return config.getAddress();
	}

	public Transport getTransport() {
		return config.getTransport();
	}

	public ServiceOptions getOptions() {
		return config.getOptions();
	}

	public boolean isGzipEnabled() {
		return config.getOptions().gzip;
	}
}
