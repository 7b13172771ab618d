package cn.m4399.operate;

/**
 * An answer of the transport; the result is its data.
 */
public abstract class BasePacket {
	protected byte[] data;

	public Object getResult() {
		return data;
	}
}
