package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The credentials mapped to devices: the WMI credential (WMICredentialMap) and the SNMP
 * credential (SNMPCredentialMap, with its v3 details in SNMPV3CREDENTIALDETAILS).
 */
public class CredentialsUtil {

    private static CredentialsUtil credUtil = null;

    private CredentialsUtil() {
    }

    public static synchronized CredentialsUtil getInstance() {
        if (credUtil == null) {
            credUtil = new CredentialsUtil();
        }
        return credUtil;
    }

    /** True when a WMI credential that worked is mapped to the device. */
    public boolean isWMIPassedDevice(String deviceName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select WMICredentialMap.CREDENTIALID from WMICredentialMap INNER JOIN ManagedObject ON ManagedObject.MOID=WMICredentialMap.MOID where ManagedObject.NAME=?");
            ps.setString(1, deviceName);
            rs = ps.executeQuery();
            return rs.next();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CredentialsUtil: cannot read the WMI credential of " + deviceName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return false;
    }

    public boolean isWMIPassedDevice(OpManagerObject opmObj) {
        return opmObj != null && isWMIPassedDevice(opmObj.getName());
    }

    /**
     * The device's SNMP credential: its SNMPCredentialMap, CredentialManager and (for v3)
     * SNMPV3CREDENTIALDETAILS rows; empty when the device has none.
     */
    public DataObject getSnmpCredDetailsDO(Long moID) throws DataAccessException {
        String[] credID = {"CREDENTIALID"};
        SelectQuery query = new SelectQueryImpl(new Table("SNMPCredentialMap"));
        query.addSelectColumn(new Column("SNMPCredentialMap", "*"));
        query.addSelectColumn(new Column("CredentialManager", "*"));
        query.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
        query.addJoin(new Join("SNMPCredentialMap", "CredentialManager", credID, credID, 2));
        query.addJoin(new Join("SNMPCredentialMap", "SNMPV3CREDENTIALDETAILS", credID, credID, 1));
        query.setCriteria(new Criteria(new Column("SNMPCredentialMap", "MOID"), moID, 0));
        return DataAccess.get(query);
    }

    /** The CredentialManager row of the credential named credentialName (empty when there is none). */
    public DataObject getCredentialManagerDO(String credentialName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("CredentialManager"));
        query.addSelectColumn(new Column("CredentialManager", "*"));
        query.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, 0));
        return DataAccess.get(query);
    }

    /** The user name and password (CommonCredential) of the credential named credentialName, with its CredentialManager row. */
    public DataObject getCommonCredentialDO(String credentialName) throws DataAccessException {
        String[] credID = {"CREDENTIALID"};
        SelectQuery query = new SelectQueryImpl(new Table("CredentialManager"));
        query.addSelectColumn(new Column("CredentialManager", "*"));
        query.addSelectColumn(new Column("CommonCredential", "*"));
        query.addJoin(new Join("CredentialManager", "CommonCredential", credID, credID, 2));
        query.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, 0));
        return DataAccess.get(query);
    }

    /** The name of the SNMP credential mapped to the device moID, or null when it has none. */
    public String getSnmpCredentialName(Long moID) throws DataAccessException {
        DataObject credDO = getSnmpCredDetailsDO(moID);
        if (credDO.isEmpty() || credDO.getFirstRow("CredentialManager") == null) {
            return null;
        }
        return (String) credDO.getFirstRow("CredentialManager").get("CREDENTIALNAME");
    }

    /** The credential map tables a device's credentials are associated through (MOID, CREDENTIALID). */
    private static final String[] CREDENTIAL_MAP_TABLES = {"SNMPCredentialMap", "WMICredentialMap", "CLICredentialMap", "VICredentialMap", "RESTAPICredentialMap"};

    /**
     * The credentials associated with the device, by the map table that associates them: each a
     * map of CREDENTIALID to CREDENTIALNAME. Tables without an association for it are left out.
     */
    public java.util.Map<String, java.util.Map> getAssociatedCredentialMap(long moID) throws Exception {
        java.util.Map<String, java.util.Map> credMap = new java.util.HashMap<String, java.util.Map>();
        for (String table : CREDENTIAL_MAP_TABLES) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = ConnectionPool.getInstance().getConnection().prepareStatement("select m.CREDENTIALID, c.CREDENTIALNAME from " + table + " m left join CredentialManager c on c.CREDENTIALID=m.CREDENTIALID where m.MOID=?");
                ps.setLong(1, moID);
                rs = ps.executeQuery();
                java.util.Map<Long, String> creds = new java.util.LinkedHashMap<Long, String>();
                while (rs.next()) {
                    creds.put(rs.getLong(1), rs.getString(2));
                }
                if (!creds.isEmpty()) {
                    credMap.put(table, creds);
                }
            } finally {
                com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
        return credMap;
    }

    /** Associates the device again with credentials read by getAssociatedCredentialMap. */
    public void addAssociatedCredentialMap(long moID, java.util.Map<String, java.util.Map> credMap) throws Exception {
        for (java.util.Map.Entry<String, java.util.Map> entry : credMap.entrySet()) {
            if (!java.util.Arrays.asList(CREDENTIAL_MAP_TABLES).contains(entry.getKey())) {
                continue;
            }
            for (Object credentialID : entry.getValue().keySet()) {
                PreparedStatement ps = null;
                try {
                    ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into " + entry.getKey() + " (MOID, CREDENTIALID) values (?, ?) on conflict do nothing");
                    ps.setLong(1, moID);
                    ps.setLong(2, (Long) credentialID);
                    ps.executeUpdate();
                } finally {
                    com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
                }
            }
        }
    }

    /** The SNMP credential named credentialName: its CredentialManager row with its SnmpCredentialDetails (v1/v2c) or SNMPV3CREDENTIALDETAILS (v3) row. */
    public DataObject getSnmpCredentialDO(String credentialName) throws DataAccessException {
        String[] credID = {"CREDENTIALID"};
        SelectQuery query = new SelectQueryImpl(new Table("CredentialManager"));
        query.addSelectColumn(new Column("CredentialManager", "*"));
        query.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
        query.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
        query.addJoin(new Join("CredentialManager", "SnmpCredentialDetails", credID, credID, 1));
        query.addJoin(new Join("CredentialManager", "SNMPV3CREDENTIALDETAILS", credID, credID, 1));
        query.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, 0));
        return DataAccess.get(query);
    }

    /**
     * The settings of the SNMP credential mapped to the device: the columns of its SnmpCredentialDetails
     * (READCOMMUNITY, VERSION, PORT, TIMEOUT, RETRIES) or SNMPV3CREDENTIALDETAILS (USERNAME, CONTEXTNAME, ...)
     * row that have a value; empty when the device has none.
     */
    public java.util.Properties getOpStorSNMPDeviceCredentials(long deviceId) throws DataAccessException {
        java.util.Properties props = new java.util.Properties();
        String credentialName = getSnmpCredentialName(deviceId);
        if (credentialName == null) {
            return props;
        }
        DataObject credDO = getSnmpCredentialDO(credentialName);
        for (String table : new String[] {"SnmpCredentialDetails", "SNMPV3CREDENTIALDETAILS"}) {
            com.adventnet.persistence.Row row = credDO.getFirstRow(table);
            for (int i = 0; row != null && i < row.getColumns().size(); i++) {
                if (row.get((String) row.getColumns().get(i)) != null) {
                    props.setProperty(((String) row.getColumns().get(i)).toUpperCase(), row.get((String) row.getColumns().get(i)).toString());
                }
            }
        }
        return props;
    }

    /** The names of the credentials associated with any of the devices (each name once). */
    public String[] getAssociatedCredentials(java.util.List<String> deviceNames) throws Exception {
        java.util.Set<String> names = new java.util.LinkedHashSet<String>();
        for (String deviceName : deviceNames) {
            long moID = MODBUtil.getInstance().getMoID(deviceName);
            if (moID <= 0) {
                continue;
            }
            for (java.util.Map creds : getAssociatedCredentialMap(moID).values()) {
                for (Object name : creds.values()) {
                    if (name != null) {
                        names.add(name.toString());
                    }
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
