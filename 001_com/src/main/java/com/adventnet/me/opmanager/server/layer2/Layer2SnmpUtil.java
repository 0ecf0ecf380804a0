/*
 * Collects address-to-MAC, bridge forwarding, IP routing and CDP neighbour tables from network
 * devices over SNMP. Each qualifying table row is stored as a Row in a DataObject that is written
 * through DataAccess. Each public collector builds a fresh SnmpTarget with getSnmpTarget. When the
 * target reports version 0, it reads the whole table in one snmpGetAllList call; otherwise it
 * hands off to a doSnmpGetBulk method that pages through the columns with GETBULK. Those walkers
 * share getCollectedRowCount to size each reply, and per-row helpers that filter rows and report
 * whether the walk is still inside the table. Every stored row is stamped with the static
 * Layer2Poller.pollingCount, and the collectors print and swallow their failures, so callers learn
 * nothing beyond what was stored.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpIpAddress;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only static routines and no fields, so every call builds its own SnmpTarget and DataObject
 * and calls share nothing but Layer2Poller.pollingCount.
 */
public class Layer2SnmpUtil {

    /**
     * Reads four NetToMedia columns from switchObj into NetToMediaTable. On version 0,
     * result[i][c] is the text of column c in row i; other versions go to
     * doSnmpGetBulkForIpNetToMedia with the same root OIDs.
     */
    public static void collectNetToMediaData(DbManagedObj switchObj) {
        SnmpTarget target = null;
        String switchName = switchObj.getName();
        OpManagerLogger.printLog(4, "Going to get NetToMedia details for " + switchName);
        DataObject netToMacAddDO = null;
        try {
            target = getSnmpTarget(switchObj);
            String prefix = ".1.3.6.1.2.1.4.22.1.";
            // The array order fixes the column indexes used below: 0 feeds IFINDEX, 1 MACADDRESS
            // and 2 IPADDRESS, while 3 is only tested.
            String[] lst = {prefix + "1", prefix + "2", prefix + "3", prefix + "4"};
            target.setObjectIDList(lst);
            if (target.getSnmpVersion() == 0) {
                String[][] result = target.snmpGetAllList();
                // A null result writes nothing and returns.
                if (result == null) {
                    System.err.println(" Unable to get the NetToMedia details from " + switchName);
                    return;
                }
                netToMacAddDO = DataAccess.constructDataObject();
                Row netToMacRow = null;
                for (int i = 0; i < result.length; i++) {
                    try {
                        // A row is kept only when all four columns are present and column 3's text
                        // contains the character 3; the test is a substring match, so text such as
                        // 13 also passes.
                        if (result[i][0] != null && result[i][1] != null && result[i][2] != null && result[i][3] != null && result[i][3].indexOf("3") > -1) {
                            netToMacRow = new Row("NetToMediaTable");
                            netToMacRow.set("MOID", Long.valueOf(switchObj.getMOID()));
                            netToMacRow.set("SAMPLINGCOUNT", Long.valueOf(Layer2Poller.pollingCount));
                            netToMacRow.set("MACADDRESS", result[i][1]);
                            netToMacRow.set("IPADDRESS", result[i][2]);
                            // new Long throws on non-numeric text, and the per-row catch below
                            // then drops just that row while the loop goes on.
                            netToMacRow.set("IFINDEX", new Long(result[i][0]));
                            netToMacAddDO.addRow(netToMacRow);
                        }
                    } catch (Exception e) {
                    }
                }
                // All kept rows are written in one add after the loop; the DataObject is passed
                // even when no row qualified.
                DataAccess.add(netToMacAddDO);
            } else {
                doSnmpGetBulkForIpNetToMedia(lst, target, switchObj.getMOID());
            }
        } catch (Exception ex) {
            System.err.println("Exception while getting NetToMediaTable for " + switchName + ex);
            netToMacAddDO = null;
            ex.printStackTrace();
        }
    }

    /**
     * Pages through the four NetToMedia columns with GETBULK, advancing all start OIDs after each
     * reply, and writes everything in a single DataAccess.add at the end. An exception anywhere
     * skips that add, so nothing from the walk is stored.
     */
    public static void doSnmpGetBulkForIpNetToMedia(String[] oidList, SnmpTarget target, long moid) {
        DataObject netToMacAddDO = null;;
        try {

            target.setObjectIDList(oidList);
            // Asks for 50 repetitions per column, 200 for four columns; the agent may return
            // fewer.
            target.setMaxRepetitions(oidList.length * 50);
            // rootOIDs keeps the column roots because oidList is later reassigned to a new array
            // rather than overwritten; writing into oidList in place would change rootOIDs too,
            // since both name the same array.
            String[] rootOIDs = oidList;
            OpManagerLogger.printLog(4, " doSnmpGetBulkForIpNetToMedia method called for : for " + target.getTargetHost());

            SnmpVarBind[][] varbinds = null;

            netToMacAddDO = DataAccess.constructDataObject();
            while (true) {
                boolean isInSubTree = true;
                varbinds = target.snmpGetBulkVariableBindings();
                int maxLength = 0;
                if (varbinds != null && target.getErrorCode() == 0) {
                    // varbinds is indexed [column][row], so varbinds[c][r] is column c of row r.
                    maxLength = getCollectedRowCount(varbinds, 4);
                    if (maxLength == 0) {
                        break;
                    }
                    SnmpVarBind lastVarBind = varbinds[oidList.length - 1][maxLength - 1];
                    SnmpOID lastOID = lastVarBind.getObjectID();
                    int errorIndex = lastVarBind.getErrindex();
                    // If the last counted row's last column is still under its root, the whole
                    // batch lies inside the table, so every row is handed to the helper and its
                    // return value is not needed.
                    if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[oidList.length - 1]), lastOID)) {
                        for (int i = 0; i < maxLength; i++) {
                            addTheResultN2Statement(moid, i, target, rootOIDs, varbinds, netToMacAddDO);
                        }
                        // The next request starts after each column's last counted row. Because
                        // getCollectedRowCount returns one less than the complete rows, the row
                        // after it is fetched again and handled in the next batch.
                        oidList = new String[oidList.length];
                        oidList[0] = varbinds[0][maxLength - 1].getObjectID().toString();
                        oidList[1] = varbinds[1][maxLength - 1].getObjectID().toString();
                        oidList[2] = varbinds[2][maxLength - 1].getObjectID().toString();
                        oidList[3] = varbinds[3][maxLength - 1].getObjectID().toString();

                        target.setObjectIDList(oidList);
                    } else {
                        // The batch ran past the end of the table. Rows still inside are stored; a
                        // row outside makes the helper return false, which ends the walk after
                        // this batch. The exception is a nonzero error index on the last varbind,
                        // which instead stops the row loop at that row.
                        for (int j = 0; j < maxLength; j++) {
                            if (!addTheResultN2Statement(moid, j, target, rootOIDs, varbinds, netToMacAddDO)) {
                                if (errorIndex != 0) {
                                    break;
                                }
                                isInSubTree = false;
                            }
                        }

                        if (isInSubTree == false) {
                            break;
                        }
                    }
                } else {
                    System.out.println(" Error while collecting layer2 details from " + target.getTargetHost() + " Error : " + target.getErrorString());
                    break;
                }
            }

            // Single write of everything gathered across all batches.
            DataAccess.add(netToMacAddDO);
        } catch (Exception exp) {
            exp.printStackTrace();
            netToMacAddDO = null;
        }
        // Logged even after an exception, since it sits outside the try.
        OpManagerLogger.printLog(4, " IpNetToMedia collected completed for " + target.getTargetHost());
        return;
    }

    /**
     * Handles row j of a GETBULK reply. Returns true when the last column's varbind lies under its
     * root and has error index 0, whether or not a row was added; returns false otherwise, or when
     * reading the row throws. A row is added only if column 3 is non-null with text containing 3
     * and column 0 is an SnmpInt. Column 1 must then be an SnmpString, otherwise the cast throws
     * and the method returns false.
     */
    private static boolean addTheResultN2Statement(long moid, int j, SnmpTarget target, String[] rootOIDs, SnmpVarBind[][] varbinds, DataObject netToMacAddDO) {
        try {
            boolean subTreeCheck = SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[rootOIDs.length - 1]), varbinds[rootOIDs.length - 1][j].getObjectID());
            if (subTreeCheck && varbinds[rootOIDs.length - 1][j].getErrindex() == 0) {
                if (varbinds[3][j].getVariable() != null && varbinds[3][j].getVariable().toString().indexOf("3") > -1 && varbinds[0][j].getVariable() instanceof com.adventnet.snmp.snmp2.SnmpInt) {
                    Row netToMacRow = new Row("NetToMediaTable");
                    netToMacRow.set("MOID", Long.valueOf(moid));
                    netToMacRow.set("SAMPLINGCOUNT", Long.valueOf(Layer2Poller.pollingCount));
                    netToMacRow.set("MACADDRESS", ((com.adventnet.snmp.snmp2.SnmpString) varbinds[1][j].getVariable()).toByteString());
                    netToMacRow.set("IPADDRESS", varbinds[2][j].getVariable().toString());
                    // IFINDEX is stored as an Integer here but as a Long on the version 0 path.
                    netToMacRow.set("IFINDEX", Integer.valueOf(((com.adventnet.snmp.snmp2.SnmpInt) varbinds[0][j].getVariable()).intValue()));
                    netToMacAddDO.addRow(netToMacRow);
                }
                return true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Scans rows by column 1's length and returns one less than the number of leading rows in
     * which each of the first noOfVarBinds columns is non-null. Trace: five complete rows give 4,
     * a null in row 2 gives 1, and a null in row 0 gives -1. A column shorter than column 1 throws
     * ArrayIndexOutOfBoundsException at its first missing row and counts like a null. An empty
     * column 1 gives 0.
     */
    private static int getCollectedRowCount(SnmpVarBind[][] varbinds, int noOfVarBinds) {
        int maxLength = 0;
        boolean nullVarBindFound;
        int cnt;
        for (int i = 0; i < varbinds[1].length; i++) {
            try {
                // maxLength takes the row index before the check, so the decrement on a break
                // leaves it one below the failing row.
                maxLength = i;
                nullVarBindFound = false;
                for (cnt = 0; cnt < noOfVarBinds; cnt++) {
                    if (varbinds[cnt][i] == null) {
                        nullVarBindFound = true;
                        break;
                    }
                }
                if (nullVarBindFound) {
                    --maxLength;
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException aiobe) {
                --maxLength;
                break;
            }
        }
        return maxLength;
    }

    /**
     * Reads the MAC, port and status columns of the bridge forwarding table into BridgeFdbTable,
     * translating each port to an ifIndex through the port map. The map is fetched first with its
     * own SnmpTarget, and an empty map ends the method before the forwarding table is queried.
     */
    public static void collectBridgeFDBTableData(DbManagedObj switchObj) {
        SnmpTarget target = null;
        String switchName = switchObj.getName();
        DataObject bridgeFdbAddDO = null;
        try {
            OpManagerLogger.printLog(4, "Going to get the FDP table details for " + switchName);
            Map portToIfIndexMap = getSwitchPortIfIndex(switchObj);
            OpManagerLogger.printLog(4, " portToIfIndexMap.size :: "+portToIfIndexMap.size());
            if (portToIfIndexMap.size() == 0) {
                return;
            }
            target = getSnmpTarget(switchObj);
            String prefix = ".1.3.6.1.2.1.17.4.3.1.";
            String[] lst = {prefix + "1", prefix + "2", prefix + "3"};
            target.setObjectIDList(lst);

            if (target.getSnmpVersion() == 0) {

                String[][] result = target.snmpGetAllList();
                if (result == null) {
                    return;
                }
                bridgeFdbAddDO = DataAccess.constructDataObject();
                Row bridgeFdbRow = null;
                String ifIndex;
                for (int i = 0; i < result.length; i++) {
                    if (result[i][0] != null && result[i][1] != null && result[i][2] != null && result[i][2].indexOf("3") > -1) {
                        // Ports missing from the map get ifIndex -1; lookup is an exact match on
                        // the port column's text.
                        ifIndex = (portToIfIndexMap.get(result[i][1]) != null) ? (String) portToIfIndexMap.get(result[i][1]) : "-1";
                        bridgeFdbRow = new Row("BridgeFdbTable");
                        bridgeFdbRow.set("MOID", Long.valueOf(switchObj.getMOID()));
                        bridgeFdbRow.set("SAMPLINGCOUNT", Long.valueOf(Layer2Poller.pollingCount));
                        bridgeFdbRow.set("MACADDRESS", result[i][0]);
                        // new Long throws on a non-numeric port or ifIndex. This path has no
                        // per-row catch, so the outer catch ends the collection and only batches
                        // already flushed stay stored.
                        bridgeFdbRow.set("PORTNO", new Long(result[i][1]));
                        bridgeFdbRow.set("IFINDEX", new Long(ifIndex));
                        bridgeFdbAddDO.addRow(bridgeFdbRow);
                        // Flushes right after a kept row whose index is a multiple of 300. With
                        // 700 rows that all qualify, writes happen after rows 0, 300 and 600, and
                        // the rest go in the final add. A row at such an index that fails the
                        // filter causes no flush.
                        if (i % 300 == 0) {
                            DataAccess.add(bridgeFdbAddDO);
                            bridgeFdbAddDO = DataAccess.constructDataObject();
                        }
                    }
                }
                DataAccess.add(bridgeFdbAddDO);
            } else {
                doSnmpGetBulkForFDBTable(lst, target, switchObj.getMOID(), portToIfIndexMap);

            }
        } catch (Exception ex) {
            System.err.println("Exception while getting FDP details for " + switchName);
            bridgeFdbAddDO = null;
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same GETBULK paging as the NetToMedia walker over three columns with 150
     * repetitions, but flushes inside the loop and passes the port map to processFDBTable. Batches
     * already flushed remain stored if a later step throws.
     */
    public static void doSnmpGetBulkForFDBTable(String[] oidList, SnmpTarget target, long moid, Map portToIfIndexMap) {
        DataObject bridgeFdbAddDO = null;
        try {

            target.setObjectIDList(oidList);
            target.setMaxRepetitions(oidList.length * 50);
            String[] rootOIDs = oidList;
            OpManagerLogger.printLog(4, " doSnmpGetBulkForFDBTable method called for " + target.getTargetHost());

            SnmpVarBind[][] varbinds = null;
            bridgeFdbAddDO = DataAccess.constructDataObject();
            while (true) {
                boolean isInSubTree = true;
                varbinds = target.snmpGetBulkVariableBindings();
                int maxLength = 0;
                if (varbinds != null && target.getErrorCode() == 0) {
                    maxLength = getCollectedRowCount(varbinds, 3);
                    if (maxLength == 0) {
                        break;
                    }
                    SnmpVarBind lastVarBind = varbinds[oidList.length - 1][maxLength - 1];
                    SnmpOID lastOID = lastVarBind.getObjectID();
                    int errorIndex = lastVarBind.getErrindex();
                    if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[oidList.length - 1]), lastOID)) {
                        for (int i = 0; i < maxLength; i++) {
                            processFDBTable(moid, i, target, rootOIDs, varbinds, bridgeFdbAddDO, portToIfIndexMap);
                            // i restarts at 0 for every reply, so a flush follows the first row of
                            // each batch and commits the previous batch plus that row. A further
                            // flush needs a batch longer than 300 rows.
                            if (i % 300 == 0) {
                                DataAccess.add(bridgeFdbAddDO);
                                bridgeFdbAddDO = DataAccess.constructDataObject();
                            }
                        }
                        // A new array, not an in-place update, so rootOIDs still holds the column
                        // roots.
                        oidList = new String[oidList.length];
                        oidList[0] = varbinds[0][maxLength - 1].getObjectID().toString();
                        oidList[1] = varbinds[1][maxLength - 1].getObjectID().toString();
                        oidList[2] = varbinds[2][maxLength - 1].getObjectID().toString();
                        target.setObjectIDList(oidList);
                    } else {
                        for (int j = 0; j < maxLength; j++) {
                            if (!processFDBTable(moid, j, target, rootOIDs, varbinds, bridgeFdbAddDO, portToIfIndexMap)) {
                                if (errorIndex != 0) {
                                    break;
                                }
                                isInSubTree = false;
                            }
                        }
                        if (isInSubTree == false) {
                            break;
                        }
                        OpManagerLogger.printLog(4, " BridgeFDBTable data collected completed for " + target.getTargetHost());
                    }
                } else {
                    System.out.println(" Error while collecting layer2 details from " + target.getTargetHost() + " Error : " + target.getErrorString());
                    break;
                }
            }
            DataAccess.add(bridgeFdbAddDO);
        } catch (Exception exp) {
            bridgeFdbAddDO = null;
            exp.printStackTrace();
        }
        return;
    }

    /**
     * Row-j handler for the forwarding table, with the same return contract as
     * addTheResultN2Statement: true while the last column is under its root with error index 0,
     * false otherwise or on any exception. It stores a row when column 2 contains 3 and column 1
     * is an SnmpInt, using -1 as the ifIndex when the port has no map entry.
     */
    private static boolean processFDBTable(long moid, int j, SnmpTarget target, String[] rootOIDs, SnmpVarBind[][] varbinds, DataObject bridgeFdbAddDO, Map portToIfIndexMap) {
        try {
            boolean subTreeCheck = SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[rootOIDs.length - 1]), varbinds[rootOIDs.length - 1][j].getObjectID());
            if (subTreeCheck && varbinds[rootOIDs.length - 1][j].getErrindex() == 0) {
                if (varbinds[2][j].getVariable() != null && varbinds[2][j].getVariable().toString().indexOf("3") > -1 && varbinds[1][j].getVariable() instanceof com.adventnet.snmp.snmp2.SnmpInt) {
                    String ifIndex = (String) portToIfIndexMap.get(varbinds[1][j].getVariable().toString());
                    ifIndex = (ifIndex == null) ? "-1" : ifIndex;
                    Row bridgeFdbRow = new Row("BridgeFdbTable");
                    bridgeFdbRow.set("MOID", Long.valueOf(moid));
                    bridgeFdbRow.set("SAMPLINGCOUNT", Long.valueOf(Layer2Poller.pollingCount));
                    bridgeFdbRow.set("MACADDRESS", ((com.adventnet.snmp.snmp2.SnmpString) varbinds[0][j].getVariable()).toByteString());
                    bridgeFdbRow.set("PORTNO", Integer.valueOf(((com.adventnet.snmp.snmp2.SnmpInt) varbinds[1][j].getVariable()).intValue()));
                    // A non-numeric map value makes new Long throw, which returns false for this
                    // row.
                    bridgeFdbRow.set("IFINDEX", new Long(ifIndex));
                    bridgeFdbAddDO.addRow(bridgeFdbRow);
                }
                return true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Maps base-port text to ifIndex text from the two port-table columns, keeping agent order in
     * a LinkedHashMap; a repeated port overwrites its earlier value. On an exception the map is
     * returned as it stands: partly filled on the version 0 path, but empty on the GETBULK path
     * because the returned map is never assigned.
     */
    public static Map getSwitchPortIfIndex(DbManagedObj switchObj) {
        SnmpTarget target = null;
        String switchName = switchObj.getName();
        OpManagerLogger.printLog(4, "Going to get dot1dBasePortTable details for " + switchName);
        Map portToIfIndexMap = new LinkedHashMap();
        try {
            target = getSnmpTarget(switchObj);
            String prefix = ".1.3.6.1.2.1.17.1.4.1.";
            String[] lst = {prefix + "1", prefix + "2"};
            target.setObjectIDList(lst);

            if (target.getSnmpVersion() == 0) {
                String[][] result = target.snmpGetAllList();
                if (result == null) {
                    System.err.println(" Unable to get the portIfIndexMap from " + switchName);
                    return portToIfIndexMap;
                }
                for (int i = 0; i < result.length; i++) {
                    if (result[i][0] != null && result[i][1] != null) {
                        portToIfIndexMap.put(result[i][0], result[i][1]);
                    }
                }
            } else {
                portToIfIndexMap = doSnmpGetBulkForPortTable(lst, target);
            }
        } catch (Exception ex) {
            System.err.println("Exception while getting dot1dBasePortTable for " + switchName + ex);
            ex.printStackTrace();
        }
        return portToIfIndexMap;
    }

    /**
     * Runs a GETBULK walk over the two port-table columns with 100 repetitions and returns the map
     * instead of writing to the database. It has no try block, so SNMP or parsing exceptions reach
     * the caller; getSwitchPortIfIndex catches them.
     */
    public static Map doSnmpGetBulkForPortTable(String[] oidList, SnmpTarget target) {
        target.setObjectIDList(oidList);
        target.setMaxRepetitions(oidList.length * 50);
        Map resultMap = new LinkedHashMap();
        String[] rootOIDs = oidList;
        SnmpVarBind[][] varbinds = null;
        while (true) {
            boolean isInSubTree = true;
            varbinds = target.snmpGetBulkVariableBindings();
            int maxLength = 0;
            if (varbinds != null && target.getErrorCode() == 0) {
                maxLength = getCollectedRowCount(varbinds, 2);
                // No usable rows: returns what has been gathered so far.
                if (maxLength == 0) {
                    return resultMap;
                }
                SnmpVarBind lastVarBind = varbinds[1][maxLength - 1];
                // Unlike the other walkers, this tests the error index of the last counted row's
                // second column before the subtree check.
                if (lastVarBind.getErrindex() == 0) {
                    SnmpOID lastOID = varbinds[1][maxLength - 1].getObjectID();
                    // The whole batch is inside the table, so every counted row is put. The walk
                    // then resumes after the last counted row, which fetches the uncounted final
                    // row again.
                    if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[1]), lastOID)) {

                        for (int i = 0; i < maxLength; i++) {
                            resultMap.put(varbinds[0][i].getVariable().toString(), varbinds[1][i].getVariable().toString());
                        }
                        oidList = new String[2];
                        oidList[0] = varbinds[0][maxLength - 1].getObjectID().toString();
                        oidList[1] = varbinds[1][maxLength - 1].getObjectID().toString();
                        target.setObjectIDList(oidList);
                    } else {
                        // The batch crossed the end of the table: in-tree rows without error are
                        // kept, and any other row marks the walk finished once this batch is done.
                        for (int j = 0; j < maxLength; j++) {
                            if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[1]), varbinds[1][j].getObjectID()) && varbinds[1][j].getErrindex() == 0) {
                                resultMap.put(varbinds[0][j].getVariable().toString(), varbinds[1][j].getVariable().toString());
                            } else {
                                isInSubTree = false;
                            }
                        }
                        if (isInSubTree == false) {
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < maxLength; j++) {
                        if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[1]), varbinds[1][j].getObjectID()) && varbinds[1][j].getErrindex() != 0) {
                            resultMap.put(varbinds[0][j].getVariable().toString(), varbinds[1][j].getVariable().toString());
                        } else {
                            break;
                        }
                    }
                    if (isInSubTree == false) {
                        break;
                    }
                }
            } else {
                System.out.println(" Error while collecting layer2 details from " + target.getTargetHost() + " Error : " + target.getErrorString());
                break;
            }
        }
        return resultMap;
    }

    /**
     * Stores routing-table rows in IpRoutingTable. Following lst, column 0 feeds ROUTEDEST, 1
     * IFINDEX and 2 NEXTHOP, while 3 is the filter. Version 0 reads the table in one
     * snmpGetAllList call; other versions hand off to doSnmpGetBulkForIpRoutingTable.
     */
    public static void collectIpRoutingTable(DbManagedObj routerObj) {
        SnmpTarget target = null;
        String routerName = routerObj.getName();
        OpManagerLogger.printLog(4, " Request send to collect the IpAddress details for " + routerName);
        DataObject routingAddDO = null;
        try {
            target = getSnmpTarget(routerObj);
            String oids[] = {".1.3.6.1.2.1.2.2.1.1"}; // ifIndex 
            target.setObjectIDList(oids);
            String[][] ifIndex = target.snmpGetAllList();
            Set ifIndexSet = new TreeSet();
            if (ifIndex != null) {
                for (int cnt = 0; cnt < ifIndex.length; cnt++) {
                    ifIndexSet.add(ifIndex[cnt][0]);
                }
            }
            String prefix = ".1.3.6.1.2.1.4.21.1.";
            String[] lst = {prefix + "1", prefix + "2", prefix + "7", prefix + "8"};
            target.setObjectIDList(lst);
            // Created before the version test; the GETBULK path does not use this object and
            // builds its own.
            routingAddDO = DataAccess.constructDataObject();
            Row routingRow = null;
            if (target.getSnmpVersion() == 0) {
                String[][] result = target.snmpGetAllList();
                if (result == null) {
                    System.err.println(" Unable to collect the IpRoutingTable data from " + routerName);
                    return;
                }
                for (int i = 0; i < result.length; i++) {
                    // Uses the same filter as the other tables: all four columns present and the
                    // last column's text containing 3.
                    if (result[i][0] != null && result[i][1] != null && result[i][2] != null && result[i][3] != null && result[i][3].indexOf("3") > -1) {
                        routingRow = new Row("IpRoutingTable");
                        routingRow.set("MOID", Long.valueOf(routerObj.getMOID()));
                        routingRow.set("SAMPLINGCOUNT", Long.valueOf(Layer2Poller.pollingCount));
                        routingRow.set("NEXTHOP", result[i][2]);
                        routingRow.set("ROUTEDEST", result[i][0]);
                        routingRow.set("IFINDEX", new Long(result[i][1]));
                        // IPROUTETYPE is fixed at 3 for every stored row rather than copied from
                        // the column.
                        routingRow.set("IPROUTETYPE", new Long(3));
                        routingAddDO.addRow(routingRow);
                        // Same flush rule as the forwarding table: after a kept row whose index is
                        // a multiple of 300.
                        if (i % 300 == 0) {
                            DataAccess.add(routingAddDO);
                            routingAddDO = DataAccess.constructDataObject();
                        }
                    }
                }
                DataAccess.add(routingAddDO);
            } else {
                doSnmpGetBulkForIpRoutingTable(lst, target, routerObj.getMOID());
            }
        } catch (Exception ex) {
            System.err.println("Exception while getting IpAddressTable for " + routerName + ex);
            routingAddDO = null;
            ex.printStackTrace();
        }
    }

    /**
     * GETBULK walker for the routing columns. Besides the shared paging and end-of-table handling,
     * it stops once the running row count exceeds target.getMaxNumRows(), checked only after a
     * batch that lies wholly inside the table. Rows not flushed earlier are written by the final
     * add, which an exception skips.
     */
    public static void doSnmpGetBulkForIpRoutingTable(String[] oidList, SnmpTarget target, long moid) {
        DataObject routingAddDO = null;
        try {

            target.setObjectIDList(oidList);
            target.setMaxRepetitions(oidList.length * 50);
            String[] rootOIDs = oidList;
            OpManagerLogger.printLog(4, " doSnmpGetBulkForIpRoutingTable method called for " + target.getTargetHost());

            SnmpVarBind[][] varbinds = null;
            routingAddDO = DataAccess.constructDataObject();
            int collectedRows=0;
            // Example: with a limit of 500 and 199 counted rows per reply, the sum passes 500
            // after the third reply. That reply's rows are already handed to the helper, so the
            // walk ends having processed 597 rows.
            int maxRows = target.getMaxNumRows();
            while (true) {
                boolean isInSubTree = true;
                varbinds = target.snmpGetBulkVariableBindings();
                int maxLength = 0;
                if (varbinds != null && target.getErrorCode() == 0) {
                    maxLength = getCollectedRowCount(varbinds, 4);
                    // Added before the zero check; a zero count adds nothing and the loop ends
                    // anyway.
                    collectedRows+=maxLength;
                    if (maxLength == 0) {
                        break;
                    }
                    SnmpVarBind lastVarBind = varbinds[oidList.length - 1][maxLength - 1];
                    SnmpOID lastOID = lastVarBind.getObjectID();
                    int errorIndex = lastVarBind.getErrindex();
                    if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[oidList.length - 1]), lastOID)) {
                        for (int i = 0; i < maxLength; i++) {
                            addTheResultN2IpRoutingTable(moid, i, target, rootOIDs, varbinds, routingAddDO);
                        }
                        oidList = new String[oidList.length];
                        oidList[0] = varbinds[0][maxLength - 1].getObjectID().toString();
                        oidList[1] = varbinds[1][maxLength - 1].getObjectID().toString();
                        oidList[2] = varbinds[2][maxLength - 1].getObjectID().toString();
                        oidList[3] = varbinds[3][maxLength - 1].getObjectID().toString();

                        target.setObjectIDList(oidList);
                        
                        if(collectedRows>maxRows) {
                            break;
                        }
                    } else {
                        for (int j = 0; j < maxLength; j++) {
                            if (!addTheResultN2IpRoutingTable(moid, j, target, rootOIDs, varbinds, routingAddDO)) {
                                if (errorIndex != 0) {
                                    break;
                                }
                                isInSubTree = false;
                                // Within this branch a flush happens only when a row fails the
                                // helper and its index is a multiple of 300, such as row 0. The
                                // full-batch branch never flushes, leaving its rows to the final
                                // add.
                                if (j % 300 == 0) {
                                    DataAccess.add(routingAddDO);
                                    routingAddDO = DataAccess.constructDataObject();
                                }
                            }
                        }

                        if (isInSubTree == false) {
                            break;
                        }
                    }
                } else {
                    System.out.println(" Error while collecting layer2 details from " + target.getTargetHost() + " Error : " + target.getErrorString());
                    break;
                }
            }

            DataAccess.add(routingAddDO);
            OpManagerLogger.printLog(4, " IpRoutingTable data collected for " + target.getTargetHost());
        } catch (Exception exp) {
            routingAddDO = null;
            exp.printStackTrace();
        }
        return;
    }

    /**
     * Row-j handler for the routing walk. Returns true while the last column is under its root
     * with error index 0, and false otherwise or on exception. It stores the row when the last
     * column's text contains 3 and column 1 is an SnmpInt; a null last-column value makes toString
     * throw, which returns false.
     */
    private static boolean addTheResultN2IpRoutingTable(long moid, int j, SnmpTarget target, String[] rootOIDs, SnmpVarBind[][] varbinds, DataObject routingAddDO) {
        try {
            boolean subTreeCheck = SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[rootOIDs.length - 1]), varbinds[rootOIDs.length - 1][j].getObjectID());
            if (subTreeCheck && varbinds[rootOIDs.length - 1][j].getErrindex() == 0) {
                String ipRouteType = varbinds[3][j].getVariable().toString();
                if (ipRouteType.indexOf("3") > -1 && varbinds[1][j].getVariable() instanceof com.adventnet.snmp.snmp2.SnmpInt) {
                    Row routingRow = new Row("IpRoutingTable");
                    routingRow.set("MOID", Long.valueOf(moid));
                    routingRow.set("SAMPLINGCOUNT", Long.valueOf(Layer2Poller.pollingCount));
                    routingRow.set("NEXTHOP", varbinds[2][j].getVariable().toString());
                    routingRow.set("ROUTEDEST", varbinds[0][j].getVariable().toString());
                    routingRow.set("IFINDEX", Integer.valueOf(((com.adventnet.snmp.snmp2.SnmpInt) varbinds[1][j].getVariable()).intValue()));
                    routingRow.set("IPROUTETYPE", new Long(3));
                    routingAddDO.addRow(routingRow);
                }
                return true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Tests CDP support with one GETNEXT on a cache column. The result is true only when the agent
     * answers without error and the next OID falls inside that column, meaning the column has at
     * least one instance. An empty cache therefore reads as unsupported, and any exception yields
     * false.
     */
    public static boolean checkCdpSupported(DbManagedObj routerObj){
        SnmpTarget target = null;
        String routerName = routerObj.getName();
        OpManagerLogger.printLog(4, " Request send to check CDP supported or not. RouterName : "+ routerName);
        try {
            target = getSnmpTarget(routerObj);
            target.setObjectID(".1.3.6.1.4.1.9.9.23.1.2.1.1.4");
            SnmpVarBind varbind = target.snmpGetNextVariableBinding();
            if(target.getErrorCode() != 0 || varbind == null){
                return false;
            }
            return (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.4.1.9.9.23.1.2.1.1.4"), varbind.getObjectID()));
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }
    
    /**
     * Walks three CDP cache columns in lockstep with GETNEXT, one row per request, and stores
     * neighbours whose address type is 1 in CDPCacheTable. The walk ends on an error or null
     * reply, or when the third column leaves its root. It also stops at the first row whose type
     * value is null, the text NULL or blank. Everything is written in one add at the end, so an
     * exception discards the whole walk.
     */
    public static void collectCDPCacheTable(DbManagedObj routerObj) {
        SnmpTarget target = null;
        String routerName = routerObj.getName();
        OpManagerLogger.printLog(4, " Request send to collect the CdpCacheTable details for " + routerName);
        DataObject cdpCacheAddDO = null;
        byte[] anyHostAddr = new byte[]{0, 0, 0, 0};
        try {
            target = getSnmpTarget(routerObj);
            String prefix = ".1.3.6.1.4.1.9.9.23.1.2.1.1.";
            String lst[] = {prefix + "3", prefix + "4", prefix + "7"};
            String[] rootOids = lst;
            target.setObjectIDList(lst);
            cdpCacheAddDO = DataAccess.constructDataObject();
            SnmpVarBind varbinds[] = null;
            Row cdpCacheRow = null;
            while (true) {
                varbinds = target.snmpGetNextVariableBindings();
                // Only the third column's OID is checked against its root; the other two are read
                // at the same position without a check.
                if (varbinds != null && target.getErrorCode() == 0 && SnmpTarget.isInSubTree(new SnmpOID(rootOids[2]), varbinds[2].getObjectID())) {
                    
                    SnmpVar var = varbinds[0].getVariable();
                    if(var == null || var.toString().trim().equalsIgnoreCase("NULL") || var.toString().trim().equals("")){
                        OpManagerLogger.printLog(2, " cdpCacheAddress type is null for  "+ routerName);
                        break;
                    }
                    // A type value that is not an SnmpInt throws ClassCastException here and ends
                    // the collection through the outer catch.
                    int addressType = ((SnmpInt) (varbinds[0].getVariable())).intValue();
                    if (addressType == 1) {
                        // For type 1 the address octets are wrapped as an SnmpIpAddress to get
                        // their text form. Other types store nothing, but the walk still advances.
                        byte[] ipAddrOctets = ((SnmpString) varbinds[1].getVariable()).toBytes();
                        SnmpIpAddress ipAddress = new SnmpIpAddress(ipAddrOctets);
                        String ipAddr = ipAddress.toString();
                        if (ipAddr != null) {
                            cdpCacheRow = new Row("CDPCacheTable");
                            cdpCacheRow.set("MOID", Long.valueOf(routerObj.getMOID()));
                            cdpCacheRow.set("SAMPLINGCOUNT", Long.valueOf(Layer2Poller.pollingCount));
                            cdpCacheRow.set("DEVICEIPADDRESS", ipAddr);
                            cdpCacheRow.set("DEVICEPORTNAME", varbinds[2].getVariable().toString());
                            String firstOID = varbinds[0].getObjectID().toString();
                            // Takes the text between the column number and the last dot. For an
                            // OID string equal to prefix followed by 3.12.1, the start skips past
                            // 3. and the end is the final dot, giving 12.
                            String ifIndex = firstOID.substring(prefix.length() + 2, firstOID.lastIndexOf("."));
                            cdpCacheRow.set("IFINDEX", new Integer(ifIndex));
                            // A row whose address equals the four zero bytes of anyHostAddr is
                            // built but not added.
                            if (!Arrays.equals(ipAddress.toBytes(), anyHostAddr)) {
                                cdpCacheAddDO.addRow(cdpCacheRow);
                            }
                        }
                    }
                    // The next GETNEXT starts from the three OIDs just returned, moving one row
                    // forward.
                    lst = new String[]{varbinds[0].getObjectID().toString(), varbinds[1].getObjectID().toString(), varbinds[2].getObjectID().toString()};
                    target.setObjectIDList(lst); 
                }
                else{
                    break;
                }
            }
            DataAccess.add(cdpCacheAddDO);
        } catch (Exception ex) {
            System.err.println("Exception while getting IpAddressTable for " + routerName + ex);
            cdpCacheAddDO = null;
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new SnmpTarget for mo on each call, using its DNS name, port and credentials.
     * Version strings are matched exactly and case-sensitively. v3 sets version 3 with the user
     * name as principal and the context name when non-null. v2 sets the community and version 1.
     * Anything else sets only the community and leaves the library's default version. A null
     * version string throws NullPointerException.
     */
    private static SnmpTarget getSnmpTarget(DbManagedObj mo) {

        String ipAddr = mo.getDNSName();
        String communityString = mo.getCommunity();
        int agentPort = mo.getPort();
        String snmpVersion = mo.getVersion();
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(ipAddr);
        if (snmpVersion.equals("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(mo.getUserName());
            if (mo.getContextName() != null) {
                target.setContextName(mo.getContextName());
            }
        } else if(snmpVersion.equals("v2")){
            target.setCommunity(communityString);
            target.setSnmpVersion(1);
        }
        else{
            target.setCommunity(communityString);
        }
        target.setTargetPort(agentPort);
        target.setAttemptPartial(true);
        return target;
    }
}
