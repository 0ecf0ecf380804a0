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
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select r.MODEL, r.PROTOCOL, r.PORT, r.AUTHTYPE, r.USERNAME, r.PASSWORD, r.APIKEY, r.TIMEOUT, c.CREDENTIALNAME from RESTAPICredential r join CredentialManager c on c.CREDENTIALID=r.CREDENTIALID where c.CREDENTIALNAME=?");
            ps.setString(1, credentialName);
            rs = ps.executeQuery();
            if (rs.next()) {
                String[] keys = {"model", "protocol", "port", "authType", "userName", "password", "apiKey", "timeout", "credentialName"};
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
    /**
     * The REST API settings of the credential mapped to the device moName (RESTAPICredentialMap),
     * narrowed to one model when model is given; empty when there is none.
     */
    public java.util.Map<String, Object> getRESTAPICredentialDetails(String moName, String model) {
        String credentialName = null;
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select c.CREDENTIALNAME from RESTAPICredentialMap m join ManagedObject mo on mo.MOID=m.MOID join CredentialManager c on c.CREDENTIALID=m.CREDENTIALID join RESTAPICredential r on r.CREDENTIALID=m.CREDENTIALID where mo.NAME=? and (cast(? as varchar) is null or r.MODEL=?)");
            ps.setString(1, moName);
            ps.setString(2, model);
            ps.setString(3, model);
            rs = ps.executeQuery();
            if (rs.next()) {
                credentialName = rs.getString(1);
            }
        } catch (Exception e) {
            com.adventnet.me.opmanager.utils.OpManagerLogger.printErr(2, "RESTAPIUtil: cannot read the REST API credential of " + moName, e);
        } finally {
            com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return credentialName == null ? new java.util.HashMap<String, Object>() : getRESTAPICredentialDetails(credentialName);
    }

    public RESTAPIInstanceBuilder createInstanceBuilder(java.util.Map<String, String> connectionProps, java.util.Map<String, String> authParams, java.util.Map<String, Object> addnlProps) {
        return new RESTAPIInstanceBuilder(connectionProps, authParams, addnlProps);
    }

    /**
     * Logs in to the device's REST API with the credential through the connector of its device type (as the
     * discovery does): true when the login succeeds; false when it fails or no connector handles the type.
     */
    public boolean restAPITestCredential(java.util.Map<String, String> connectionProps, java.util.Map<String, String> authParams, java.util.Map<String, Object> addnlProps) {
        RESTAPIDiscoveryConnector connector = null;
        try {
            String connectorName = RESTAPIConstants.getConnector(connectionProps.get("apiDeviceType"));
            if (connectorName == null) {
                RESTAPILogger.error("RESTAPIUtil: no connector for " + connectionProps.get("apiDeviceType"), null);
                return false;
            }
            connector = (RESTAPIDiscoveryConnector) Class.forName(connectorName).getDeclaredConstructor().newInstance();
            connector.setInstanceBuilder(createInstanceBuilder(connectionProps, authParams, addnlProps));
            return "success".equalsIgnoreCase(connector.login());
        } catch (Exception e) {
            RESTAPILogger.error("RESTAPIUtil: credential test of " + connectionProps.get("host") + " failed", e);
            return false;
        } finally {
            if (connector != null) {
                connector.logout();
            }
        }
    }

    /** Maps the device to its REST API credential, replacing the one mapped before. */
    public void addRESTAPICredentialMap(Long moId, Long credentialId) throws Exception {
        com.adventnet.ds.query.Criteria moCri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("RESTAPICredentialMap", "MOID"), moId, com.adventnet.ds.query.QueryConstants.EQUAL);
        com.adventnet.persistence.DataAccess.delete("RESTAPICredentialMap", moCri);
        com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("RESTAPICredentialMap");
        row.set("MOID", moId);
        row.set("CREDENTIALID", credentialId);
        com.adventnet.persistence.DataObject dobj = new com.adventnet.persistence.WritableDataObject();
        dobj.addRow(row);
        com.adventnet.persistence.DataAccess.add(dobj);
    }

    /** Maps the credentials used for the device's children (e.g. an ACI's end points), replacing the earlier ones. */
    public void addDeviceChildCredentialMap(Long moId, Long[] credentialIds) throws Exception {
        com.adventnet.ds.query.Criteria moCri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("DeviceChildCredentialMap", "MOID"), moId, com.adventnet.ds.query.QueryConstants.EQUAL);
        com.adventnet.persistence.DataAccess.delete("DeviceChildCredentialMap", moCri);
        com.adventnet.persistence.DataObject dobj = new com.adventnet.persistence.WritableDataObject();
        for (Long credentialId : credentialIds) {
            com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("DeviceChildCredentialMap");
            row.set("MOID", moId);
            row.set("CREDENTIALID", credentialId);
            dobj.addRow(row);
        }
        com.adventnet.persistence.DataAccess.add(dobj);
    }

    /** The child credentials of the device with their CredentialManager rows. */
    public com.adventnet.persistence.DataObject getDeviceChildCredentialMapDO(Long moId) throws Exception {
        com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("DeviceChildCredentialMap"));
        sq.addJoin(new com.adventnet.ds.query.Join("DeviceChildCredentialMap", "CredentialManager", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn(null, "*"));
        sq.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("DeviceChildCredentialMap", "MOID"), moId, com.adventnet.ds.query.QueryConstants.EQUAL));
        return com.adventnet.persistence.DataAccess.get(sq);
    }

    /** The graphs (GRAPHDETAILS rows) shown for devices of this REST API device type. */
    public com.adventnet.persistence.DataObject getRESTAPIGraphsDO(String deviceType) throws Exception {
        com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RESTAPIGraphs"));
        sq.addJoin(new com.adventnet.ds.query.Join("RESTAPIGraphs", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn(null, "*"));
        sq.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("RESTAPIGraphs", "DEVICETYPE"), deviceType, com.adventnet.ds.query.QueryConstants.EQUAL));
        return com.adventnet.persistence.DataAccess.get(sq);
    }
}
