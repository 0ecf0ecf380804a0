/*
 * Builds a JDBC PreparedStatement that reads a fixed set of columns from one of a dozen known
 * tables, picked by a table name matched without regard to case. It also reports how many leading
 * key columns a table has. When NmsUtil.getServerRole() returns 1, each query gains joins that
 * keep only rows tied to the site of the Region-type ManagedObject whose NAME equals the probe
 * name. That probe name is bound as the query's single "?" parameter. getNumPrimary does not
 * depend on getQuery and needs only the table name.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class ConstructQueryUtil {

    /**
     * Returns null when either argument is null; otherwise the statement is opened on the
     * connection from NmsUtil.relapi and is left for the caller to execute and close, so
     * "managedobject" and "ManagedObject" produce the same SQL.
     */
    public PreparedStatement getQuery(String probeName, String tableName) {

        if ((tableName == null) || (probeName == null)) {
            return null;
        }
        PreparedStatement handler = null;
        String sql = null;
        List indexes = new ArrayList();
        List numPrimaryKey = new ArrayList();

        if (tableName.equalsIgnoreCase("ManagedObject")) {
            sql = "SELECT mo.NAME,mo.OWNERNAME,MANAGED,STATUS,STATE,MOID,mo.PROBEID,TYPE FROM ManagedObject mo";
            if (NmsUtil.getServerRole() == 1) {
                // The derived ProbeDetails table supplies SITEID from the ManagedObject row of
                // TYPE 'Region' whose NAME is the bound probe name, and the inner join keeps only
                // objects whose own SITEID matches it.
                sql += " INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("TopoObject")) {
            sql = "SELECT ch.NAME,ch.OWNERNAME,SNMPTIMEOUT,SNMPRETRIES FROM TopoObject ch";
            if (NmsUtil.getServerRole() == 1) {
                // Child tables reach ManagedObject by NAME so that the region filter can use
                // mo.SITEID; IpAddress, Alert and PolledData join on PARENTNODE, SOURCE and AGENT
                // instead, and ProcessStatus goes through ProcessDetails.DEVICEID to MOID.
                sql += " JOIN ManagedObject mo ON mo.NAME = ch.NAME INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("OPMNetwork")) {
            sql = "SELECT ch.NAME,ch.OWNERNAME,DISCOVER,DISCOVERYSTATUS,PARENTNETWORK,PARENTNETMASK FROM OPMNetwork ch";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME = ch.NAME INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("Node")) {
            sql = "SELECT ch.NAME,ch.OWNERNAME,ISROUTER FROM Node ch";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME = ch.NAME INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("SnmpNode")) {
            sql = "SELECT ch.NAME,ch.OWNERNAME,HOSTNETMASK,SYSDESCR,SYSNAME,SYSOID,HCTRAFFIC FROM SnmpNode ch";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME = ch.NAME INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("IpAddress")) {
            // IP address rows are assigned to the site of the node in PARENTNODE, not to their own
            // name.
            sql = "SELECT ip.NAME,ip.OWNERNAME,PARENTNODE,PARENTNET FROM IpAddress ip";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME=ip.PARENTNODE INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("SnmpInterface")) {
            sql = "SELECT ch.NAME,ch.OWNERNAME,IFADMINSTATUS,IFOPERSTATUS,IFSPEEDIN,IFSPEEDOUT FROM SnmpInterface ch";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME = ch.NAME INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("Alert")) {
            sql = "SELECT ENTITY,SOURCE,SEVERITY,PREVIOUSSEVERITY,PRIORITY,ALARMCODE,EVENTTYPE FROM Alert ch";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME=ch.SOURCE INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("OpManagerObject")) {
            sql = "SELECT ch.NAME,ch.OWNERNAME,DEPENDENT,DEBOUNCECOUNT,RAMSIZE,HARDDISKSIZE,OS,VENDORID FROM OpManagerObject ch";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME = ch.NAME INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("PolledData")) {
            sql = "SELECT ID,PolledData.name,PERIOD,THRESHOLD,PREVIOUSSEVERITY,PolledData.FAILURECOUNT,PolledData.FAILURETHRESHOLD FROM PolledData";
            if (NmsUtil.getServerRole() == 1) {
                sql += " JOIN ManagedObject mo ON mo.NAME = PolledData.AGENT INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("filemonitorstatus")) {
            sql = "SELECT STATUSID,FILEMONITORID,INSTANCE,STATUS,FAILURECOUNT,ERRORCODE FROM filemonitorstatus fs";
            if (NmsUtil.getServerRole() == 1) {
                // This table has no ManagedObject link here, so under role 1 it is filtered by a
                // STATUSID range from the RegionalServerInfo row named by the probe: from STARTID
                // up to, but not including, STARTID plus the quoted offset.
                sql += " JOIN RegionalServerInfo rsi ON fs.STATUSID >= rsi.STARTID AND fs.STATUSID < rsi.STARTID+'10000000000' AND rsi.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("ProcessStatus")) {
            sql = "SELECT ProcessStatus.ID,ProcessStatus.STATUS,ProcessStatus.STATE,CPUSTATE,ICSTATE,LASTPOLLTIME,CPUFAILURECOUNT,MEMFAILURECOUNT,ICFAILURECOUNT,PREVSTATE FROM ProcessStatus";
            if (NmsUtil.getServerRole() == 1) {
                sql += " inner join ProcessDetails on ProcessDetails.ID=ProcessStatus.ID inner join ManagedObject mo on mo.MOID=ProcessDetails.DEVICEID INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        } else if (tableName.equalsIgnoreCase("NTServices")) {
            sql = "SELECT nts.MOID,mo.NAME as DEVICENAME,ntd.NAME,nts.STATUS,nts.ACTION,nts.STATE,nts.PREVSTATE FROM NTServices nts INNER JOIN NTServicesDefinition ntd ON nts.ntServiceID=ntd.ID INNER JOIN ManagedObject mo ON mo.MOID=nts.deviceMoid";
            if (NmsUtil.getServerRole() == 1) {
                sql += " INNER JOIN (SELECT NAME,DISPLAYNAME,PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails ON ProbeDetails.SITEID=mo.SITEID AND ProbeDetails.NAME=?";
            }
        }

        try {
            // Each role-1 suffix above adds exactly one "?", which is why a single setString at
            // index 1 is enough and why it is bound only under the same role check.
            handler = NmsUtil.relapi.getConnection().prepareStatement(sql);
            if (NmsUtil.getServerRole() == 1) {
                handler.setString(1, probeName);
            }
        } catch (Exception ex) {
            // Failures are printed and swallowed; the method then returns null if preparing
            // failed, or the prepared but unbound statement if only binding failed.
            ex.printStackTrace();
        }
        return handler;
    }

    /**
     * Returns 1 for PolledData, ProcessStatus, filemonitorstatus and NTServices, 3 for MapSymbol
     * and 2 for any other name, all compared without regard to case, so "node" gives 2; tableName
     * must not be null, since equalsIgnoreCase is called on it.
     */
    public int getNumPrimary(String tableName) {
        int numPrimaryKey;
        if ((tableName.equalsIgnoreCase("PolledData")) || (tableName.equalsIgnoreCase("ProcessStatus")) || (tableName.equalsIgnoreCase("filemonitorstatus")) || (tableName.equalsIgnoreCase("NTServices"))) {
            numPrimaryKey = 1;
        } else if (tableName.equalsIgnoreCase("MapSymbol")) {
            numPrimaryKey = 3;
        } else {
            numPrimaryKey = 2;
        }

        return numPrimaryKey;
    }

}
