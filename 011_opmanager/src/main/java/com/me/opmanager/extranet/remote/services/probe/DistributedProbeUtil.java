package com.me.opmanager.extranet.remote.services.probe;

/**
 * Probe side of the central/probe link. Events and alarm operations are sent to the central server at
 * once when sendEventsImmediate is set, else they go with the next scheduled push.
 */
public class DistributedProbeUtil {

    public static boolean sendEventsImmediate = false;

    /**
     * The key the Central server gave this probe when it was registered (ExternalAuthKey, product
     * "opmee", key "authKey"); null when the probe has none.
     */
    public static String getAuthKey() {
        try {
            return com.adventnet.me.itom.framework.ITOMSecurityUtil.getInstance().getExternalAuthKey("opmee", "authKey", false);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "DistributedProbeUtil: cannot read the probe's key", e);
            return null;
        }
    }

    /**
     * The proxy this server reaches the Central server through (isProxyEnabled, host, port), from the
     * JVM's http proxy settings.
     */
    public java.util.Properties getProxyDetails() {
        java.util.Properties proxy = new java.util.Properties();
        String host = System.getProperty("http.proxyHost");
        proxy.setProperty("isProxyEnabled", String.valueOf(host != null && !host.isEmpty()));
        if (host != null && !host.isEmpty()) {
            proxy.setProperty("host", host);
            proxy.setProperty("port", System.getProperty("http.proxyPort", "80"));
        }
        return proxy;
    }

    private java.net.URL getCentralURL(String path) throws Exception {
        String host = com.adventnet.nms.util.NmsUtil.getParameter("CENTRAL_HOST");
        if (host == null || host.isEmpty()) {
            throw new Exception("The Central server is not set (CENTRAL_HOST)");
        }
        return new java.net.URL(com.adventnet.nms.util.NmsUtil.getParameter("CENTRAL_PROTOCOL") == null ? "http" : com.adventnet.nms.util.NmsUtil.getParameter("CENTRAL_PROTOCOL"),
                host, Integer.parseInt(com.adventnet.nms.util.NmsUtil.getParameter("CENTRAL_PORT") == null ? "8060" : com.adventnet.nms.util.NmsUtil.getParameter("CENTRAL_PORT")), path);
    }

    /** Whether the Central server (CENTRAL_HOST, CENTRAL_PORT of the server parameters) accepts a connection. */
    public boolean checkConnection() {
        try {
            java.net.URL url = getCentralURL("/");
            try (java.net.Socket socket = new java.net.Socket()) {
                socket.connect(new java.net.InetSocketAddress(url.getHost(), url.getPort()), 10000);
                return true;
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "DistributedProbeUtil: no connection to the Central server", e);
            return false;
        }
    }

    /** Sends a request to the Central server; its answer code and time taken. */
    public java.util.Map checkDataTransfer() throws Exception {
        java.util.Map result = new java.util.HashMap();
        long start = System.currentTimeMillis();
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) getCentralURL("/").openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            result.put("responseCode", conn.getResponseCode());
        } finally {
            conn.disconnect();
        }
        result.put("timeTaken", System.currentTimeMillis() - start);
        return result;
    }
}
