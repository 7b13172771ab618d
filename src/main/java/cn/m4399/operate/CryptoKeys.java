package cn.m4399.operate;

/**
 * Keys of the RPC gateway. The build does not hold the gateway's RSA public key (X.509, base64):
 * whoever runs the client (the host program, or a test with its own gateway) sets it.
 */
public final class CryptoKeys {
	public static String PUBLIC_KEY;
}
