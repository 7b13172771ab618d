package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Options of one remote service: the gateway address, whether payloads are compressed and the
 * headers added to every call.
 */
public class ServiceOptions {
	public String address;
	public boolean enabled = true;
	public boolean gzip;
	public List<Header> headers = new ArrayList<>();

	public ServiceOptions(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public List<Header> getHeaders() {
		return headers;
	}
}
