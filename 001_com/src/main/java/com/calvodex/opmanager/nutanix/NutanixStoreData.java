/*
 * Stores one cluster's properties as an insert-or-update into NXCLUSTERPROPS, then maps the
 * cluster to its device in NXCLUSTERTOMOMAP; both rows are keyed by the device's MOID.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * Stores the Nutanix inventory: a cluster (NXCLUSTERPROPS, keyed by its device's MOID) and the device it is
 * monitored as (NXCLUSTERTOMOMAP).
 */
public class NutanixStoreData {

    public NutanixStoreData() {
    }

    /** Stores the cluster's properties (name, uuid, version, moid, lastUpdatedTime, updateInterval, nxCredential). */
    public void storeClusterData(Properties clusterProps) {
        // "moid" must be a Number. A missing value throws here, before the try, so the exception
        // reaches the caller instead of the log.
        long moID = ((Number) clusterProps.get("moid")).longValue();
        NutanixCredential cred = (NutanixCredential) clusterProps.get("nxCredential");
        PreparedStatement ps = null;
        try {
            // On a repeated store for the same CLUSTER_ID, every column is overwritten with the
            // new values, including a null CREDENTIALID.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO NXCLUSTERPROPS (CLUSTER_ID, CLUSTERNAME, CLUSTERUUID, VERSION, LASTUPDATEDTIME, UPDATEINTERVAL, CREDENTIALID) VALUES (?, ?, ?, ?, ?, ?, ?)"
                    + " ON CONFLICT (CLUSTER_ID) DO UPDATE SET CLUSTERNAME = EXCLUDED.CLUSTERNAME, CLUSTERUUID = EXCLUDED.CLUSTERUUID, VERSION = EXCLUDED.VERSION, LASTUPDATEDTIME = EXCLUDED.LASTUPDATEDTIME, UPDATEINTERVAL = EXCLUDED.UPDATEINTERVAL, CREDENTIALID = EXCLUDED.CREDENTIALID");
            ps.setLong(1, moID);
            // String.valueOf turns a missing property into the text "null", which is stored as is.
            ps.setString(2, String.valueOf(clusterProps.get("name")));
            ps.setString(3, String.valueOf(clusterProps.get("uuid")));
            ps.setString(4, String.valueOf(clusterProps.get("version")));
            // "lastUpdatedTime" must be a Timestamp or absent, and "updateInterval" must be a
            // Number. Anything else throws, and the catch logs it.
            ps.setTimestamp(5, (Timestamp) clusterProps.get("lastUpdatedTime"));
            ps.setInt(6, ((Number) clusterProps.get("updateInterval")).intValue());
            // Without a credential, CREDENTIALID is stored as SQL NULL rather than failing.
            if (cred != null) {
                ps.setLong(7, cred.getCredentialID());
            } else {
                ps.setNull(7, java.sql.Types.BIGINT);
            }
            ps.executeUpdate();
            ps.close();
            // CLUSTER_ID and MOID both get moID. ON CONFLICT DO NOTHING makes storing the same
            // cluster again leave the mapping unchanged.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO NXCLUSTERTOMOMAP (CLUSTER_ID, MOID) VALUES (?, ?) ON CONFLICT DO NOTHING");
            ps.setLong(1, moID);
            ps.setLong(2, moID);
            ps.executeUpdate();
        } catch (Exception e) {
            // Errors are logged under the property "moName" and not rethrown, so the caller cannot
            // tell whether the store succeeded.
            NutanixLogger.printErr(1, "cannot store the cluster " + clusterProps.get("moName"), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
}
