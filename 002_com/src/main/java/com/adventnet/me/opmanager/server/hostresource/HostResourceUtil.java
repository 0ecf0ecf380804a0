/*
 * Reads the host resource settings of an operating system type from two tables:
 * HostResourceProtocols, where one row holds the protocol class, the first command and the session
 * limit, and HostResourceCommands, which holds one command per monitor name. The protocol class is
 * loaded by reflection, initialized, and cached by OS type, so later calls reuse the same
 * instance. A failed query is logged and gives back empty Properties, so callers get null for a
 * missing value rather than an exception.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Host resource settings per operating system type: the protocol class that runs commands on
 * the host, the command sent first after login, the allowed number of sessions (table
 * HostResourceProtocols) and the command of each monitor name (table HostResourceCommands).
 */
public class HostResourceUtil {

    private static HostResourceUtil hrUtil = null;

    /**
     * Maps an OS type string to its initialized protocol instance. An entry is added only after a
     * successful load and initialize, so a type whose class failed to load is tried again on the
     * next call.
     */
    private Hashtable osVsProtocolClass = new Hashtable();

    private HostResourceUtil() {
    }

    public static synchronized HostResourceUtil getInstance() {
        if (hrUtil == null) {
            hrUtil = new HostResourceUtil();
        }
        return hrUtil;
    }

    private Properties getProtocolDetails(String osType) {
        Properties props = new Properties();
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select PROTOCOLCLASS, INITIALCOMMAND, MAXSESSIONS from HostResourceProtocols where OSTYPE=?");
            ps.setString(1, osType);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read. A null column is skipped because Properties
            // rejects null values, so the caller sees null from getProperty for that key.
            if (rs.next()) {
                // The names follow the order of the select, so column i + 1 (JDBC columns count
                // from 1) goes to cols[i].
                String[] cols = {"PROTOCOLCLASS", "INITIALCOMMAND", "MAXSESSIONS"};
                for (int i = 0; i < cols.length; i++) {
                    String value = rs.getString(i + 1);
                    if (value != null) {
                        props.setProperty(cols[i], value);
                    }
                }
            }
            rs.close();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Exception while getting the host resource protocol of " + osType, e);
        } finally {
            close(ps);
        }
        return props;
    }

    /**
     * The protocol class of the OS type, one instance a type; null when the type has none.
     */
    public PerformDataCollectionIfc getProtocolClass(String osType) {
        if (osType == null) {
            return null;
        }
        // The cache key is the exact osType string, so "Linux" and "linux" are cached and queried
        // separately.
        PerformDataCollectionIfc pdcifc = (PerformDataCollectionIfc) osVsProtocolClass.get(osType);
        if (pdcifc == null) {
            String className = getProtocolDetails(osType).getProperty("PROTOCOLCLASS");
            if (className == null) {
                OpManagerLogger.printLog(2, "No host resource protocol class for the OS type " + osType);
                return null;
            }
            try {
                // The class needs a no-argument constructor. It is initialized with empty
                // Properties before it is cached.
                pdcifc = (PerformDataCollectionIfc) Class.forName(className).getDeclaredConstructor().newInstance();
                pdcifc.initialize(new Properties());
                osVsProtocolClass.put(osType, pdcifc);
            } catch (Exception e) {
                OpManagerLogger.printErr(2, "Exception while loading the protocol class " + className, e);
            }
        }
        return pdcifc;
    }

    /**
     * Queries the table again on every call, with no caching. The result is null when the type has
     * no row or the column is null.
     */
    public String getInitialCommand(String osType) {
        return getProtocolDetails(osType).getProperty("INITIALCOMMAND");
    }

    /**
     * The limit comes back as the stored string, not a number.
     */
    public String getMaxSessions(String osType) {
        return getProtocolDetails(osType).getProperty("MAXSESSIONS");
    }

    /**
     * Monitor name (e.g. "Total Memory") against its command for the OS type.
     */
    public Properties getCategoryIdVsCmdForOs(String osType) {
        Properties props = new Properties();
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select MONITORNAME, COMMAND from HostResourceCommands where OSTYPE=?");
            ps.setString(1, osType);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // When a monitor name appears twice for one OS type, the later row's command
                // replaces the earlier one.
                props.setProperty(rs.getString(1), rs.getString(2));
            }
            rs.close();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Exception while getting the host resource commands of " + osType, e);
        } finally {
            close(ps);
        }
        return props;
    }

    /**
     * A failure to close is ignored, so it cannot replace the value the caller is about to return.
     */
    private void close(PreparedStatement ps) {
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
        }
    }
}
