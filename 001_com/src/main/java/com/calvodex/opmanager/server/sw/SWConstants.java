/*
 * Holds the registry and the shared status for a migration split into three module types: GLOBAL,
 * NODE and INTF. getMigrator and getWriter look up a type key in MODULE_MIGRATOR or MODULE_WRITER
 * and load the named class by reflection. migrationstatus is one static map shared by all callers.
 * running, finished and error overwrite a module's entry with status text looked up through
 * NmsUtil.GetString, and resetStatus puts the not-started text back. getStatusMap(String) builds a
 * display view for one type from the current statuses, and getDefaultValues builds the same view
 * for all types with every module not started.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.nms.util.NmsUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SWConstants {

    public static final Integer SW_NODE = 1;
    public static final Integer SW_INTF = 2;
    public static final boolean SW_NODE_DISCOVERY=false;
    public static final String SW_NODE_QUERY = "SELECT IP_Address FROM NodesData where EntityType='Orion.Nodes' and (ObjectSubType = 'SNMP' OR ObjectSubType = 'ICMP' OR ObjectSubType = 'WMI')";


    /**
     * Keys are Modules names and values are fully qualified class names, which are resolved only
     * when a fetcher or writer is requested.
     */
    private final static Map<String, String> MODULE_MIGRATOR = new HashMap<String, String>();
    private final static Map<String, String> MODULE_WRITER = new HashMap<String, String>();

    /**
     * These lists name the status keys for each type; resetStatus and getStatusMap(String) spell
     * the keys out as literals instead of reading these lists.
     */
    public static List<String> globalModules = Arrays.asList("CREDENTIAL", "USERS", "CUSTOMPROPS", "SYSLOG", "TRAP");
    public static List<String> nodeModules = Arrays.asList("NODE_MO", "DEPENDENCY","NODE_CUSTOMFIELD", "NODE_MONITORS", "NODE_VLAN");
    public static List<String> intfModules = Arrays.asList("INTF_MO", "INTF_CUSTOMFIELD");
    
    // Must be initialized before the static block calls resetStatus()
    private static Map<String, String> migrationstatus = new HashMap<>();

    static {
        MODULE_MIGRATOR.put("GLOBAL", "com.calvodex.opmanager.server.sw.SWGlobalDataFetcher");
        MODULE_MIGRATOR.put("NODE", "com.calvodex.opmanager.server.sw.SWNodeDataFetcher");
        MODULE_MIGRATOR.put("INTF", "com.calvodex.opmanager.server.sw.SWIntfDataFetcher");


        MODULE_WRITER.put("GLOBAL", "com.calvodex.opmanager.server.sw.SWGlobalDataWriter");
        MODULE_WRITER.put("NODE", "com.calvodex.opmanager.server.sw.SWNodeDataWriter");
        MODULE_WRITER.put("INTF", "com.calvodex.opmanager.server.sw.SWIntfDataWriter");

        Collections.unmodifiableMap(MODULE_MIGRATOR);
        Collections.unmodifiableMap(MODULE_WRITER);
        // Running this when the class loads gives the status map its not-started entries before
        // any module reports progress.
        resetStatus();
    }

    /**
     * An unknown moduleType gives a null class name, and Class.forName then throws. The fetcher
     * class needs a public (String, String) constructor, which receives moduleName first and
     * moduleType second, the same order as SWDataFetcher(module, moduleType).
     */
    public static SWDataFetcher getMigrator(String moduleType, String moduleName) throws Exception {
        String className = MODULE_MIGRATOR.get(moduleType);
        SWDataFetcher swDF = (SWDataFetcher) Class.forName(className).getConstructor(new Class[]{String.class, String.class}).newInstance(moduleName, moduleType);

        return swDF;
    }

    /**
     * Writers are built with their no-argument constructor, so moduleName is not passed on.
     */
    public static SWDataWriter getWriter(String moduleType, String moduleName) throws Exception {
        String className = MODULE_WRITER.get(moduleType);
        SWDataWriter swDW = (SWDataWriter) Class.forName(className).newInstance();
        return swDW;
    }   
    /**
     * These enums mirror the string lists above, but NodeModules also has NODE_THRESHOLD.
     */
    public enum GlobalModules {

        CREDENTIAL, 
        USERS, 
        CUSTOMPROPS, 
        SYSLOG, 
        TRAP
    };

    public enum NodeModules {
        NODE_MO, 
        NODE_VLAN, 
        DEPENDENCY, 
        NODE_CUSTOMFIELD,
        NODE_MONITORS, 
        NODE_THRESHOLD 
    };

    public enum IntfModules {    
        INTF_MO, 
        INTF_CUSTOMFIELD
    }

    /**
     * getStatusMap(String) compares its argument against these constant names, so callers must
     * pass "GLOBAL", "NODE" or "INTF" exactly.
     */
    public enum Modules {

        GLOBAL,
        NODE,
        INTF
    };

    /**
     * The stored value is display text looked up by key, not a code, so code that reads the map
     * compares against the same GetString results.
     */
    public static void running(String moduleName) {
        migrationstatus.put(moduleName, NmsUtil.GetString("webclient.swmigration.status.running"));
    }

    public static void finished(String moduleName) {
        migrationstatus.put(moduleName, NmsUtil.GetString("webclient.swmigration.status.finished"));
    }

    public static void error(String moduleName) {
        migrationstatus.put(moduleName, NmsUtil.GetString("webclient.swmigration.status.error"));
    }

    /**
     * Returns the live shared map, so callers see later updates and any change they make affects
     * every other caller.
     */
    public static Map<String, String> getStatusMap() {
        return migrationstatus;
    }

    /**
     * Overwrites only these eleven keys; any other key added by running, finished or error keeps
     * its last value.
     */
    public static void resetStatus() {
        migrationstatus.put("CREDENTIAL", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("USERS", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("CUSTOMPROPS", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("SYSLOG", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("TRAP", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("NODE_MO", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("DEPENDENCY", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("NODE_CUSTOMFIELD", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("NODE_MONITORS", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("INTF_MO", NmsUtil.GetString("webclient.swmigration.status.notstarted"));
        migrationstatus.put("INTF_CUSTOMFIELD", NmsUtil.GetString("webclient.swmigration.status.notstarted"));

    }

    /**
     * The LinkedHashMap keeps the groups in insertion order (interfaces, nodes, global), but the
     * entries inside each group are in a HashSet, so their order is not defined.
     */
    public static Map<String, Set<Map<String, String>>> getDefaultValues() {
        Map<String, Set<Map<String, String>>> defaultMap = new LinkedHashMap<String, Set<Map<String, String>>>();
        Set<Map<String, String>> intfList = new HashSet<Map<String, String>>();

        intfList.add(putMap("INTF_MO", "Interfaces", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        intfList.add(putMap("INTF_CUSTOMFIELD", "Interface CustomFields", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        defaultMap.put(NmsUtil.GetString("webclient.swmigration.modules.intf"), intfList);

        
        Set<Map<String, String>> nodeList = new HashSet<Map<String, String>>();

        nodeList.add(putMap("NODE_MO", "Node", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        nodeList.add(putMap("DEPENDENCY", "Depedency Update", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        nodeList.add(putMap("NODE_CUSTOMFIELD", "Device Custom Fields", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        nodeList.add(putMap("NODE_MONITORS", "Device Performance Monitors", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        defaultMap.put(NmsUtil.GetString("webclient.swmigration.modules.node"), nodeList);


        Set<Map<String, String>> globalList = new HashSet<Map<String, String>>();
        globalList.add(putMap("CREDENTIAL", "Credential", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        globalList.add(putMap("USERS", "Users", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        globalList.add(putMap("CUSTOMPROPS", "Custom Fields", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        globalList.add(putMap("SYSLOG", "SysLog Rules", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        globalList.add(putMap("TRAP", "Trap Rules", NmsUtil.GetString("webclient.swmigration.status.notstarted")));
        defaultMap.put(NmsUtil.GetString("webclient.swmigration.modules.global"), globalList);

        return defaultMap;
    }

    /**
     * displayName is itself passed to GetString and works as a lookup key; status is stored
     * exactly as given.
     */
    static Map<String, String> putMap(String name, String displayName, String status) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("displayName", NmsUtil.GetString(displayName));
        map.put("status", status);

        return map;
    }

    /**
     * Returns a one-entry map for the given type, built from current migrationstatus values. An
     * unrecognized type returns an empty map, and a null moduleType throws NullPointerException at
     * the first equals.
     */
    public static Map<String, Set<Map<String, String>>> getStatusMap(String moduleType) {
        String moduleKey = null;
        Map<String, Set<Map<String, String>>> defaultMap = new LinkedHashMap<String, Set<Map<String, String>>>();
        Set<Map<String, String>> statusMap = new HashSet<Map<String, String>>();
        
        if (moduleType.equals(SWConstants.Modules.GLOBAL.name())) {
            moduleKey = NmsUtil.GetString("webclient.swmigration.modules.global");
            statusMap.add(putMap("CREDENTIAL", "Credential", migrationstatus.get("CREDENTIAL")));
            statusMap.add(putMap("USERS", "Users", migrationstatus.get("USERS")));
            statusMap.add(putMap("CUSTOMPROPS", "Custom Fields", migrationstatus.get("CUSTOMPROPS")));
            statusMap.add(putMap("SYSLOG", "SysLog Rules", migrationstatus.get("SYSLOG")));
            statusMap.add(putMap("TRAP", "Trap Rules", migrationstatus.get("TRAP")));

            defaultMap.put(moduleKey, statusMap);
        } else if (moduleType.equals(SWConstants.Modules.NODE.name())) {
            moduleKey = NmsUtil.GetString("webclient.swmigration.modules.node");
            statusMap.add(putMap("NODE_MO", "Node", migrationstatus.get("NODE_MO")));
            statusMap.add(putMap("DEPENDENCY", "Depedency Update", migrationstatus.get("DEPENDENCY")));
            statusMap.add(putMap("NODE_CUSTOMFIELD", "Device Custom Fields", migrationstatus.get("NODE_CUSTOMFIELD")));
            statusMap.add(putMap("NODE_MONITORS", "Device Performance Monitors", migrationstatus.get("NODE_MONITORS")));
            defaultMap.put(NmsUtil.GetString("webclient.swmigration.modules.node"), statusMap);
        } else if (moduleType.equals(SWConstants.Modules.INTF.name())) {
            moduleKey = NmsUtil.GetString("webclient.swmigration.modules.intf");
            statusMap.add(putMap("INTF_MO", "Interfaces", migrationstatus.get("INTF_MO")));
            statusMap.add(putMap("INTF_CUSTOMFIELD", "Interface CustomFields", migrationstatus.get("INTF_CUSTOMFIELD")));
            defaultMap.put(NmsUtil.GetString("webclient.swmigration.modules.intf"), statusMap);
        }

        return defaultMap;
    }

}
