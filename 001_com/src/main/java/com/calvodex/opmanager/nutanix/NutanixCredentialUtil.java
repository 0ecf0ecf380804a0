/*
 * Finds stored cluster credentials by name, through one shared instance. It runs one query per
 * name, joining NXCREDENTIALS with CredentialManager, and builds a credential object for each name
 * that matches.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The Nutanix credentials stored (NXCREDENTIALS).
 */
public class NutanixCredentialUtil {

    private static NutanixCredentialUtil credUtil = null;

    public static synchronized NutanixCredentialUtil getInstance() {
        if (credUtil == null) {
            credUtil = new NutanixCredentialUtil();
        }
        return credUtil;
    }

    /** The Nutanix credentials among the names, in their order (names of other credentials are skipped). */
    public List<NutanixCredential> getNutanixCredentialList(String[] credNames) {
        List<NutanixCredential> list = new ArrayList<NutanixCredential>();
        PreparedStatement ps = null;
        try {
            // One prepared statement is reused for every name; only the parameter changes between
            // runs.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT c.CREDENTIALID, c.CREDENTIALNAME, n.USERNAME, n.PASSWORD, n.PROTOCOL, n.PORT, n.TIMEOUT FROM NXCREDENTIALS n JOIN CredentialManager c ON c.CREDENTIALID = n.CRED_ID WHERE c.CREDENTIALNAME = ?");
            // A null array gives an empty list.
            for (String credName : credNames == null ? new String[0] : credNames) {
                // Names are trimmed before matching. A null element throws, and the catch returns
                // the credentials found before it.
                ps.setString(1, credName.trim());
                ResultSet rs = ps.executeQuery();
                // Only the first matching row counts. An unknown name, or one with no
                // NXCREDENTIALS row, adds nothing, so the list can be shorter than credNames.
                if (rs.next()) {
                    list.add(new NutanixCredential(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6), rs.getInt(7)));
                }
                rs.close();
            }
        } catch (Exception e) {
            NutanixLogger.printErr(1, "cannot read the Nutanix credentials", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
        return list;
    }
}
