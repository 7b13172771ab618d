package cn.m4399.operate;

import java.util.Map;

/**
 * The body of a remote call, with extra parameters sent beside the call's own.
 */
public abstract class RpcRequest {
	protected Map<String, Object> params;

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public abstract byte[] toBytes();
}
