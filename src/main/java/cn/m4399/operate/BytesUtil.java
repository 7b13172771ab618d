package cn.m4399.operate;

import java.util.Arrays;

public final class BytesUtil {
	/**
	 * Pads with zero bytes up to a multiple of size.
	 */
	public static byte[] pad(byte[] bytes, int size) {
		int rest = bytes.length % size;
		return rest == 0 ? bytes : Arrays.copyOf(bytes, bytes.length + size - rest);
	}
}
