/*
 * Lists the unmonitored interfaces of SNMP devices that pass an IntfFilterObject as rows of the
 * ShallowInterfaces table, then serves the later steps on those rows: checking names against the
 * table, finding names already monitored, managing them through TopoAPI, deleting their rows and
 * searching the table. Every method that takes names splits them on commas and trims each. A
 * single static flag ties discover to stopShallowInterface. At its end, discover hands its final
 * status to InterfaceDiscoveryUtil.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Shallow interface discovery: the interfaces of SNMP devices that pass the rule filter and are not monitored
 * yet are listed (ShallowInterfaces) without being added; the user then searches the list and imports the
 * interfaces chosen, which are monitored from then on. A running discovery stops at the next device once
 * stopped.
 */
public class ShallowInterfaceDiscovery {

    /**
     * Static and volatile so that a stop call made on another thread or through another instance
     * is seen by the loop of a running discover.
     */
    private static volatile boolean stopped = false;

    public ShallowInterfaceDiscovery() {
    }

    /** Lists the interfaces of the devices (all SNMP devices when null) that pass the filter and are not monitored. */
    public void discover(List<String> devices, IntfFilterObject filter) {
        // Cleared at the start so that a stop left over from an earlier run does not end this one
        // at once; a stop made before discover starts is therefore lost.
        stopped = false;
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        int found = 0;
        try {
            // A null list means every node getNodes returns; an empty list means no device is
            // looked at.
            List nodes = devices != null ? devices : topoAPI.getNodes();
            for (Object node : nodes) {
                // Checked only between devices, so the device in progress still has all its
                // interfaces listed.
                if (stopped) {
                    OpManagerLogger.printLog(4, "ShallowInterfaceDiscovery: stopped");
                    break;
                }
                ManagedObject mo = topoAPI.getByName(String.valueOf(node));
                // instanceof is false for null, so unknown names are skipped as quietly as
                // non-SNMP devices.
                if (!(mo instanceof TopoObject) || !((TopoObject) mo).getIsSNMP()) {
                    continue;
                }
                for (Object name : topoAPI.getInterfacesOfNode(mo.getName())) {
                    ManagedObject intf = topoAPI.getByName(String.valueOf(name));
                    // Only interfaces not managed yet are listed; a null filter keeps all of them.
                    // found counts calls, so an interface already in the table from an earlier run
                    // is counted again even though no row is added.
                    if (intf instanceof SnmpInterface && !intf.getManaged() && (filter == null || filter.doFilter((SnmpInterface) intf))) {
                        addShallowInterface((SnmpInterface) intf, mo.getName());
                        found++;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole run, and the status below is still written, as
            // COMPLETED unless the flag was set.
            OpManagerLogger.printErr(1, "ShallowInterfaceDiscovery: interface discovery failed", e);
        }
        // A stop that arrives after the loop ends but before this line still yields STOPPED.
        com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil.getInstance().setShallowIntfDiscoveryStatus(stopped ? "STOPPED" : "COMPLETED");
        OpManagerLogger.printLog(4, "ShallowInterfaceDiscovery: " + found + " interfaces listed");
    }

    private void addShallowInterface(SnmpInterface intf, String parentNode) throws Exception {
        // ON CONFLICT on NAME leaves the existing row in place, so running discover again does not
        // duplicate interfaces.
        PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("INSERT INTO ShallowInterfaces (NAME, PARENTNODE, DISPLAYNAME, IFINDEX, IFDESCR, PHYSMEDIA, IFSPEED) VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (NAME) DO NOTHING");
        try {
            ps.setString(1, intf.getName());
            ps.setString(2, parentNode);
            ps.setString(3, intf.getDisplayName());
            ps.setInt(4, intf.getIfIndex());
            ps.setString(5, intf.getIfDescr());
            ps.setInt(6, intf.getPhysMedia());
            ps.setLong(7, intf.getIfSpeed());
            ps.executeUpdate();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    private List<String> listedAmong(String intfNames) throws Exception {
        List<String> listed = new ArrayList<String>();
        // One prepared query is reused for each name; the trimmed names that have a row are
        // returned.
        PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT 1 FROM ShallowInterfaces WHERE NAME = ?");
        try {
            for (String name : intfNames.split(",")) {
                ps.setString(1, name.trim());
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    listed.add(name.trim());
                }
                rs.close();
            }
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
        return listed;
    }

    /** Whether every interface named (comma separated) is one the discovery listed. */
    public boolean checkValidInterfaces(String intfNames) throws Exception {
        // Compares the match count with the piece count. "a, b" with both listed gives 2 == 2,
        // true. "a,,b" gives three pieces, and the empty one matches no row, so false. "a,b,"
        // splits to two pieces because trailing empty strings are dropped.
        return intfNames != null && listedAmong(intfNames).size() == intfNames.split(",").length;
    }

    /** The interfaces named that are monitored already. */
    public List checkIfInterfaceExist(String intfNames) throws Exception {
        List exist = new ArrayList();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (String name : intfNames.split(",")) {
            ManagedObject intf = topoAPI.getByName(name.trim());
            // A name TopoAPI does not know returns null and is treated as not monitored.
            if (intf != null && intf.getManaged()) {
                exist.add(name.trim());
            }
        }
        return exist;
    }

    /** Monitors the interfaces named; false when one of them could not be. */
    public boolean addInterfaces(String intfNames) throws Exception {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        boolean added = true;
        for (String name : intfNames.split(",")) {
            // &= keeps the loop going after a failure, so every name is still tried; the result is
            // false if any setManaged call returned false.
            added &= topoAPI.setManaged(name.trim(), true);
        }
        return added;
    }

    /** Takes the interfaces named off the list. */
    public void removeFromShalloInterfaces(String intfNames) throws Exception {
        // Deleting a name that has no row changes nothing and raises no error.
        PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("DELETE FROM ShallowInterfaces WHERE NAME = ?");
        try {
            for (String name : intfNames.split(",")) {
                ps.setString(1, name.trim());
                ps.executeUpdate();
            }
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /** Stops the running discovery at the next device. */
    public void stopShallowInterface() {
        stopped = true;
        // The status becomes STOPPED at once, even when no discover is running; a later discover
        // clears the flag and writes its own status.
        com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil.getInstance().setShallowIntfDiscoveryStatus("STOPPED");
    }

    /**
     * The listed interfaces whose name, display name or description holds the text (whose index is the number,
     * when numeric): name, displayName, parentNode, ifIndex, ifDescr, type, ifSpeed of each.
     */
    public List searchInterfaces(String searchText, boolean isNumeric) throws Exception {
        List result = new ArrayList();
        // Only the choice of WHERE clause is concatenated; the search text is always bound as a
        // parameter. Results are sorted by parent node, then index.
        String query = "SELECT NAME, DISPLAYNAME, PARENTNODE, IFINDEX, IFDESCR, PHYSMEDIA, IFSPEED FROM ShallowInterfaces WHERE " + (isNumeric ? "IFINDEX = ?" : "LOWER(NAME) LIKE ? OR LOWER(DISPLAYNAME) LIKE ? OR LOWER(IFDESCR) LIKE ?") + " ORDER BY PARENTNODE, IFINDEX";
        PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
        ResultSet rs = null;
        try {
            if (isNumeric) {
                // Text that is not an integer makes parseInt throw NumberFormatException before
                // the query runs.
                ps.setInt(1, Integer.parseInt(searchText.trim()));
            } else {
                // Matching is case-insensitive and on substrings: "Eth" becomes "%eth%", which
                // matches both "eth0" and "GigabitEthernet".
                String like = "%" + searchText.toLowerCase() + "%";
                ps.setString(1, like);
                ps.setString(2, like);
                ps.setString(3, like);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties prop = new Properties();
                prop.setProperty("name", rs.getString(1));
                // String.valueOf turns a SQL NULL into the text "null" instead of leaving the
                // property unset.
                prop.setProperty("displayName", String.valueOf(rs.getString(2)));
                prop.setProperty("parentNode", String.valueOf(rs.getString(3)));
                prop.setProperty("ifIndex", String.valueOf(rs.getInt(4)));
                prop.setProperty("ifDescr", String.valueOf(rs.getString(5)));
                // The PHYSMEDIA number is looked up as a long key; a number missing from
                // intfTypeMap gives the type "null".
                Object type = com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil.intfTypeMap.get((long) rs.getInt(6));
                prop.setProperty("type", String.valueOf(type));
                prop.setProperty("ifSpeed", String.valueOf(rs.getLong(7)));
                result.add(prop);
            }
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return result;
    }
}
