package cn.m4399.operate;

/**
 * Hands RpcInvoker the client that its calls go through.
 */
public interface RpcConfig {
	RpcClient getClient();
}
