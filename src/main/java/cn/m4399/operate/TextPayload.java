package cn.m4399.operate;

/**
 * A signature and its data as text, before PayloadCodec packs them.
 */
public final class TextPayload {
	final String sign;
	final String data;

	public TextPayload(String sign, String data) {
		this.sign = sign;
		this.data = data;
	}
}
