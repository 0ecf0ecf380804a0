/*
 * Hands out one shared instance that holds no state. The hardware information OIDs come from
 * constants and are rebuilt on each call. The sensor OIDs, the controllers of a managed server and
 * the credential ids are read from the database. The read methods log a failure and return what
 * was gathered, except getCredentialIdList, which throws it to the caller.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.management.transaction.ConnectionPool;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The SNMP OIDs read from IPMI controllers, per IPMI virtual type: the hardware information
 * OIDs (managed host name, unique value, power state) and the sensor OIDs (table IPMISensorOIDs).
 */
public class IPMIDBUtil {

    private static IPMIDBUtil ipmiDBUtil = null;

    private IPMIDBUtil() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized IPMIDBUtil getInstance() {
        if (ipmiDBUtil == null) {
            ipmiDBUtil = new IPMIDBUtil();
        }
        return ipmiDBUtil;
    }

    /**
     * Builds one controller type's OIDs, keyed by role: ManagedHostName, UniqueValue and
     * PowerState.
     */
    private static HashMap hardwareOIDs(String hostName, String uniqueValue, String powerState) {
        HashMap oids = new HashMap();
        oids.put("ManagedHostName", hostName);
        oids.put("UniqueValue", uniqueValue);
        oids.put("PowerState", powerState);
        return oids;
    }

    public Map<String, HashMap> getHardwareInfoOIDs() {
        Map<String, HashMap> typeVsOIDs = new HashMap<String, HashMap>();
        HashMap dell = hardwareOIDs(IPMIConstants.dell_MANAGED_HOST_NAME, IPMIConstants.dell_HOST_UNIQUE_VALUE, IPMIConstants.dell_HOST_POWER_STATE);
        typeVsOIDs.put(IPMIConstants.dell_LOWER_VERSION_VTYPE, dell);
        // Both Dell virtual types share one map object, so a change made through one key shows
        // under the other.
        typeVsOIDs.put(IPMIConstants.dell_HIGHER_VERSION_VTYPE, dell);
        typeVsOIDs.put(IPMIConstants.ibm_IMM_VTYPE, hardwareOIDs(IPMIConstants.ibm_MANAGED_HOST_NAME, IPMIConstants.ibm_HOST_UNIQUE_VALUE, IPMIConstants.ibm_HOST_POWER_STATE));
        return typeVsOIDs;
    }

    public Map<String, HashMap> getSensorOIDs() {
        Map<String, HashMap> typeVsOIDs = new HashMap<String, HashMap>();
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select IPMITYPE, SENSORNAME, OID from IPMISensorOIDs");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Rows are grouped by IPMITYPE: rows (T, Fan, o1) and (T, Temp, o2) give {T: {Fan:
                // o1, Temp: o2}}, and a repeated sensor name within a type keeps the later OID.
                HashMap oids = typeVsOIDs.get(rs.getString(1));
                if (oids == null) {
                    oids = new HashMap();
                    typeVsOIDs.put(rs.getString(1), oids);
                }
                oids.put(rs.getString(2), rs.getString(3));
            }
            rs.close();
        } catch (Exception e) {
            HardwareLogger.error("IPMIDBUtil: cannot read the IPMI sensor OIDs", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        return typeVsOIDs;
    }

    /** The IPMI controllers (IPMI_ID) that manage the server of the given MOID, matched by its name; empty when none. */
    public java.util.List<Long> getIPMIFromManagedServerMOID(Long moID) {
        java.util.List<Long> ipmiIDs = new java.util.ArrayList<Long>();
        PreparedStatement ps = null;
        try {
            // Matched through the host name equalling the managed object's name, so one server can
            // map to several controllers.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select IPMIManagedServers.IPMI_ID from IPMIManagedServers INNER JOIN ManagedObject ON IPMIManagedServers.HOSTNAME=ManagedObject.NAME where ManagedObject.MOID=?");
            // A null moID fails on unboxing here, is logged and gives an empty list.
            ps.setLong(1, moID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ipmiIDs.add(rs.getLong(1));
            }
            rs.close();
        } catch (Exception e) {
            HardwareLogger.error("IPMIDBUtil: cannot read the IPMI controllers of the server " + moID, e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        return ipmiIDs;
    }

    /** The ids of the credentials of this name (CredentialManager). */
    public java.util.List<Long> getCredentialIdList(String credentialName) throws Exception {
        java.util.List<Long> credIDs = new java.util.ArrayList<Long>();
        // Unlike the other reads, errors propagate here; several credentials of one name give
        // several ids, and none gives an empty list.
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("select CREDENTIALID from CredentialManager where CREDENTIALNAME=?")) {
            ps.setString(1, credentialName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    credIDs.add(rs.getLong(1));
                }
            }
        }
        return credIDs;
    }
}
