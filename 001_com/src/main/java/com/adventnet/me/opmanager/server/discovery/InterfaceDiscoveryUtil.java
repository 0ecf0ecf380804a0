/*
 * Loads the interface type names once, when the class is first initialised, into a shared map from
 * type id to name, and uses them to build the criteria that interface discovery rules may offer.
 * It also stores the shallow interface discovery state as a single SystemSettings row. It starts
 * that discovery on a daemon thread from a request's rules, logic and device list, and answers the
 * client right after the thread starts, before discovery has finished.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface discovery data: the interface type names by type id (SnmpInterface.PHYSMEDIA).
 */
public class InterfaceDiscoveryUtil
{
    /**
     * Filled only by the static block below and keyed by the autoboxed Long from getLong. It stays
     * empty if the query fails, and then the TYPE criterion offers no values. A repeated TYPEID
     * keeps the last name read.
     */
    public static Map intfTypeMap = new HashMap();

    private static InterfaceDiscoveryUtil intfDiscUtil = null;

    /**
     * Lazy singleton; synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized InterfaceDiscoveryUtil getInstance()
    {
        if (intfDiscUtil == null)
        {
            intfDiscUtil = new InterfaceDiscoveryUtil();
        }
        return intfDiscUtil;
    }

    /**
     * Runs once when the class initialises, before any static member is used. A failure is logged
     * rather than thrown, so the class still loads with whatever rows were read up to that point.
     */
    static
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select TYPEID, NAME from InterfaceDefinitionTemplate");
            rs = ps.executeQuery();
            while (rs.next())
            {
                intfTypeMap.put(rs.getLong(1), rs.getString(2));
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(2, "InterfaceDiscoveryUtil: cannot read the interface types", e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * The criteria an interface discovery rule may use: each property (TYPE, ADMINSTATUS, OPERSTATUS, NAME,
     * IFDESCR, IFSPEED, IFINDEX, IPADDRESS) with its operators and, where it has fixed ones, its values.
     */
    public Map getIntfDiscCriteriaProps()
    {
        // Each operator list is shared by several criteria entries, and Arrays.asList makes it
        // fixed in size.
        java.util.List textOperators = java.util.Arrays.asList("EQUALS", "NOTEQUALS", "CONTAINS", "NOTCONTAINS", "PREFIX", "SUFFIX");
        java.util.List numberOperators = java.util.Arrays.asList("EQ", "NEQ", "GT", "LT", "GE", "LE");
        // These three fixed values are the same list object for both status properties.
        java.util.List statusValues = java.util.Arrays.asList("1", "2", "3");
        // LinkedHashMap keeps insertion order, so callers iterate TYPE first and IPADDRESS last.
        Map criteria = new java.util.LinkedHashMap();
        // The TreeSet sorts the type names and drops repeats, so two type ids both named
        // "Ethernet" give one entry. The ArrayList copy means that changing the list leaves
        // intfTypeMap untouched.
        criteria.put("TYPE", criterion(textOperators, new java.util.ArrayList(new java.util.TreeSet(intfTypeMap.values()))));
        criteria.put("ADMINSTATUS", criterion(numberOperators, statusValues));
        criteria.put("OPERSTATUS", criterion(numberOperators, statusValues));
        criteria.put("NAME", criterion(textOperators, null));
        criteria.put("IFDESCR", criterion(textOperators, null));
        criteria.put("IFSPEED", criterion(numberOperators, null));
        criteria.put("IFINDEX", criterion(numberOperators, null));
        criteria.put("IPADDRESS", criterion(textOperators, null));
        return criteria;
    }

    /**
     * Always sets "operators". It sets "values" only when a list is given, so free-form properties
     * have no "values" key at all rather than an empty list.
     */
    private static Map criterion(java.util.List operators, java.util.List values)
    {
        Map criterion = new HashMap();
        criterion.put("operators", operators);
        if (values != null)
        {
            criterion.put("values", values);
        }
        return criterion;
    }

    /** Records that a shallow interface discovery starts (SystemSettings SHALLOW_INTF_DISCOVERY_STATUS STARTED). */
    public void addEntryForShallowIntfDiscovery()
    {
        setShallowIntfDiscoveryStatus("STARTED");
    }

    /** Records the state of the shallow interface discovery: STARTED, STOPPED or COMPLETED. */
    public void setShallowIntfDiscoveryStatus(String status)
    {
        PreparedStatement ps = null;
        try
        {
            // Upsert keyed on PROPNAME: inserts the row the first time and afterwards only
            // replaces its PROPVAL, so one row holds the latest status.
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into SystemSettings (PROPNAME, PROPVAL) values (?, ?) on conflict (PROPNAME) do update set PROPVAL=excluded.PROPVAL");
            ps.setString(1, "SHALLOW_INTF_DISCOVERY_STATUS");
            ps.setString(2, status);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            // Failure is only logged; callers cannot tell whether the status was stored.
            OpManagerLogger.printErr(2, "InterfaceDiscoveryUtil: cannot record the interface discovery status " + status, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }

    /**
     * Starts a shallow interface discovery with the rule properties: "rules" (each a key, value and operator),
     * "logic" ("and" or "or", default "or") and "devices" (comma separated; all SNMP devices when absent).
     * Answers that it started; the discovery runs on a thread of its own.
     */
    public void startIntfDiscovery(java.util.Properties props, com.adventnet.me.opmanager.server.api.APIRequestParams req, javax.servlet.http.HttpServletResponse response) throws Exception
    {
        java.util.List propertyList = new java.util.ArrayList();
        // Read with get rather than getProperty because the value is a List. If it is absent or of
        // any other type, the rule list stays empty.
        Object rules = props.get("rules");
        if (rules instanceof java.util.List)
        {
            for (Object rule : (java.util.List) rules)
            {
                // A rule that is not a Map throws ClassCastException out of this method before any
                // thread starts.
                Map ruleMap = (Map) rule;
                java.util.Properties prop = new java.util.Properties();
                // The key is always set; a missing key becomes the string "null".
                prop.put("key", String.valueOf(ruleMap.get("key")));
                if (ruleMap.get("value") != null)
                {
                    prop.put("value", String.valueOf(ruleMap.get("value")));
                }
                if (ruleMap.get("operator") != null)
                {
                    // Upper-cases the name before the enum lookup, so "contains" finds CONTAINS.
                    // An unknown name throws IllegalArgumentException, and then nothing starts and
                    // no response is sent here.
                    prop.put("operator", com.calvodex.opmanager.server.re.rules.Operator.valueOf(String.valueOf(ruleMap.get("operator")).toUpperCase()));
                }
                propertyList.add(prop);
            }
        }
        final com.me.opmanager.server.discovery.intf.ShallowIntfFilterObject filter = new com.me.opmanager.server.discovery.intf.ShallowIntfFilterObject(propertyList, props.getProperty("logic", "or"));
        String devices = props.getProperty("devices");
        // Splits on bare commas without trimming, so "a, b" yields "a" and " b".
        final java.util.List<String> deviceList = devices == null ? null : java.util.Arrays.asList(devices.split(","));
        // filter and deviceList are final so the anonymous Runnable can capture them.
        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                new com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery().discover(deviceList, filter);
            }
        }, "ShallowInterfaceDiscovery");
        // Daemon, so a running discovery does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
        req.resp.sendResponse(response, req.resp.generateResponse(com.adventnet.nms.util.NmsUtil.GetString("webclient.discovery.interface.started")));
    }
}
