package com.ixnovia.io;

/**
 * The HTTP proxy that {@link HttpUtils} connects through: none while no host is set.
 */
public class ProxyConfiguration {

	public String host;
	public int port = 8080;

	/** Whether a proxy host is set. */
	public boolean isActive() {
		// A host of only spaces counts as unset, so the proxy stays off.
		return host != null && host.trim().length() > 0;
	}

	public void copyFrom(ProxyConfiguration other) {
		this.host = other.host;
		this.port = other.port;
	}
}
