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

    /**
     * When this probe last reached the Central server (its region's RegionalServerInfo LASTUPDATETIME, in
     * milliseconds); 0 when never set.
     */
    public static long getLastUpdateTimeOfRegion() {
        String region = com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI.getInstance().getRegionID();
        try (java.sql.PreparedStatement ps = com.adventnet.nms.util.NmsUtil.relapi.getConnection().prepareStatement("SELECT LASTUPDATETIME FROM RegionalServerInfo WHERE NAME = ?")) {
            ps.setString(1, region);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "DistributedProbeUtil: cannot read the last contact time of region " + region, e);
            return 0;
        }
    }

    /** Stamps the current time as this probe's last contact with the Central server. */
    public static void setLastUpdateTimeOfRegion() {
        com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI comm = com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI.getInstance();
        try (java.sql.Connection con = com.adventnet.nms.util.NmsUtil.relapi.getConnection();
             java.sql.PreparedStatement up = con.prepareStatement("UPDATE RegionalServerInfo SET LASTUPDATETIME = ? WHERE NAME = ?")) {
            up.setLong(1, System.currentTimeMillis());
            up.setString(2, comm.getRegionID());
            if (up.executeUpdate() == 0) {
                try (java.sql.PreparedStatement ins = con.prepareStatement("INSERT INTO RegionalServerInfo (STARTID, NAME, LASTUPDATETIME) VALUES (?, ?, ?)")) {
                    ins.setLong(1, comm.getProbeID());
                    ins.setString(2, comm.getRegionID());
                    ins.setLong(3, System.currentTimeMillis());
                    ins.executeUpdate();
                }
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(1, "DistributedProbeUtil: cannot set the last contact time of region " + comm.getRegionID(), e);
        }
    }

    /**
     * Mails the administrators (users with administrator rights and a mail address in ContactDetails)
     * that the probe has not reached the Central server since lastUpdateTime: level 7, it is shut down;
     * 5 (trouble) and 3 (attention), for daysLost days, shut down in daysLeft days if still not reached.
     */
    public static void sendMail(String probeName, String probeDisplayName, long lastUpdateTime, int level, int daysLost, int daysLeft) {
        String since = new java.text.SimpleDateFormat("MMM dd, yyyy HH:mm").format(new java.util.Date(lastUpdateTime));
        String subject;
        String message;
        if (level == 7) {
            subject = "Critical: probe " + probeDisplayName + " shut down";
            message = "The probe " + probeDisplayName + " (" + probeName + ") has not communicated with the Central server since " + since + ", for 7 days or more, and is shut down. It can be started only when the communication with the Central server is established.";
        } else {
            subject = (level == 5 ? "Trouble" : "Attention") + ": probe " + probeDisplayName + " not communicating with the Central server";
            message = "The probe " + probeDisplayName + " (" + probeName + ") has not communicated with the Central server since " + since + " (" + daysLost + " days). It will be shut down in another " + daysLeft + " days if still not communicated.";
        }
        java.util.List<String> toAddresses = new java.util.ArrayList<String>();
        try (java.sql.Statement st = com.adventnet.nms.util.NmsUtil.relapi.getConnection().createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT USERID, EMAILID FROM ContactDetails WHERE EMAILID IS NOT NULL AND EMAILID <> ''")) {
            while (rs.next()) {
                if (com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil.checkUserPermission(rs.getLong(1), "adminAccess")) {
                    toAddresses.add(rs.getString(2));
                }
            }
            if (toAddresses.isEmpty()) {
                com.adventnet.me.opmanager.utils.OpManagerLogger.DISTERR.fail("DistributedProbeUtil: no administrator mail address to tell of probe " + probeName, null);
                return;
            }
            com.adventnet.me.opmanager.server.util.OpManagerUtil.getInstance().sendMail(message, null, null, null, subject, toAddresses.toArray(new String[0]), null, null);
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.DISTERR.fail("DistributedProbeUtil: cannot mail the state of probe " + probeName, e);
        }
    }
}
