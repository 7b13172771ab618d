package cn.m4399.operate;

import java.lang.reflect.Method;

/**
 * Base of a request. A plain request description (HttpRequest) uses none of it; a call (SyncRequest)
 * keeps what it sends and carries itself out in execute.
 */
public abstract class BaseRequest {
	protected Method method;
	protected int id;
	protected String operationType;
	protected byte[] body;
	protected String contentType;
	protected boolean allowRetry;

	protected BaseRequest() {
	}

	protected BaseRequest(Method method, int id, String operationType, byte[] body, String contentType, boolean allowRetry) {
		this.method = method;
		this.id = id;
		this.operationType = operationType;
		this.body = body;
		this.contentType = contentType;
		this.allowRetry = allowRetry;
	}

	public Object execute() {
		return null;
	}
}
