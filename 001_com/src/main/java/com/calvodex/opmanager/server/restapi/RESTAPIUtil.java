package com.calvodex.opmanager.server.restapi;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Devices monitored through a REST API controller (e.g. the children of an ACI controller): their
 * polls name the controller as their reporting server.
 */
public class RESTAPIUtil {

    private static RESTAPIUtil restUtil = null;

    private RESTAPIUtil() {
    }

    public static synchronized RESTAPIUtil getInstance() {
        if (restUtil == null) {
            restUtil = new RESTAPIUtil();
        }
        return restUtil;
    }

    /** The controller the device is polled through, or null when it is polled by itself. */
    public String getReportServer(ManagedObject mo) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        if (mo == null || pollAPI == null) {
            return null;
        }
        Vector polls = pollAPI.getPollsForAgent(mo.getName());
        if (polls == null) {
            return null;
        }
        for (Enumeration en = polls.elements(); en.hasMoreElements();) {
            String reportServer = ((PolledData) en.nextElement()).getReportingServer();
            if (reportServer != null && reportServer.trim().length() > 0 && !reportServer.equals(mo.getName())) {
                return reportServer;
            }
        }
        return null;
    }

    /**
     * The REST API settings of the credential named credentialName (RESTAPICredential row of its
     * CredentialManager id): model, protocol, port, authType, userName, password, apiKey; empty when
     * there is none.
     */
    public java.util.Map<String, Object> getRESTAPICredentialDetails(String credentialName) {
        java.util.Map<String, Object> details = new java.util.HashMap<String, Object>();
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select r.MODEL, r.PROTOCOL, r.PORT, r.AUTHTYPE, r.USERNAME, r.PASSWORD, r.APIKEY from RESTAPICredential r join CredentialManager c on c.CREDENTIALID=r.CREDENTIALID where c.CREDENTIALNAME=?");
            ps.setString(1, credentialName);
            rs = ps.executeQuery();
            if (rs.next()) {
                String[] keys = {"model", "protocol", "port", "authType", "userName", "password", "apiKey"};
                for (int i = 0; i < keys.length; i++) {
                    if (rs.getObject(i + 1) != null) {
                        details.put(keys[i], rs.getObject(i + 1));
                    }
                }
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "RESTAPIUtil: cannot read the REST API credential " + credentialName, e);
        } finally {
            com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return details;
    }
}
