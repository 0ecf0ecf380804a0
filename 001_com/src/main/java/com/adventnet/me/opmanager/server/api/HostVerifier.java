package com.adventnet.me.opmanager.server.api;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host name check of HTTPS connections to a probe: the name connected to must be the host the
 * TLS session was set up with.
 */
public class HostVerifier implements HostnameVerifier {

	public boolean verify(String hostname, SSLSession session) {
		return hostname != null && hostname.equalsIgnoreCase(session.getPeerHost());
	}
}
