package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

/**
 * The proxy server this server reaches outside servers through, from the JVM's http proxy settings
 * (http.proxyHost, http.proxyPort, http.proxyUser, http.proxyPassword, http.nonProxyHosts).
 */
public class ProxyUtil {

    private static ProxyUtil proxyUtil = null;

    public static synchronized ProxyUtil getInstance() {
        if (proxyUtil == null) {
            proxyUtil = new ProxyUtil();
        }
        return proxyUtil;
    }

    public boolean isProxyEnabled() {
        String host = System.getProperty("http.proxyHost");
        return host != null && !host.trim().equals("");
    }

    /** host, port, username, password and noproxyhostlist (comma separated) of the proxy. */
    public Properties getProxyProps() {
        Properties proxyProps = new Properties();
        if (isProxyEnabled()) {
            proxyProps.setProperty("host", System.getProperty("http.proxyHost"));
            proxyProps.setProperty("port", System.getProperty("http.proxyPort", "80"));
            proxyProps.setProperty("username", System.getProperty("http.proxyUser", ""));
            proxyProps.setProperty("password", System.getProperty("http.proxyPassword", ""));
            proxyProps.setProperty("noproxyhostlist", System.getProperty("http.nonProxyHosts", "").replace("|", ","));
        }
        return proxyProps;
    }
}
