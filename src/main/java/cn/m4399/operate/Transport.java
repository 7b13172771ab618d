package cn.m4399.operate;

import java.util.concurrent.Future;

/**
 * Sends a request; the future gives the answer as a BasePacket or fails with a TransportException.
 */
public interface Transport {
	Future<?> send(HttpRequest request);
}
