/*
 * Serves Cisco ACI data to the web and REST layers through one shared instance. It resolves ACI,
 * tenant and fabric names to MO ids, reads their rows through ACIDBHandler, and reshapes them into
 * Properties and Map results for health, faults, topology, inventory and summaries. Most public
 * methods catch every exception, print it, and return an empty or partly filled result, so callers
 * see missing data rather than an error. Health scores come from today's raw stats table or from
 * tenant rows; they are averaged and rounded, then graded by getHSStatus. Advance monitoring of
 * EPG members runs on a new thread for each request, which discovers or deletes endpoint devices
 * and writes audit entries.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.restapi.RESTAPILogger;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

/**
 * Holds no state apart from the shared TopoAPI handle; the constructor is private, so every caller
 * goes through getInstance.
 */
public class ACIUtil {
    
    /**
     * Created eagerly when the class loads, so the TopoAPI lookup below also runs once, during
     * class initialisation, and every later call uses that same handle.
     */
    private static ACIUtil util = new ACIUtil();
    private TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    
    /**
     * Device-type strings matched exactly and case-sensitively by isSDNDT and by the switch in
     * getACIElementMODetails; only the APIC and Nexus 9000 types get extra node and pod details
     * there.
     */
    public static final String DEVICETYPE_CISCO_ACI = "Cisco ACI";
    public static final String DEVICETYPE_CISCO_APIC = "Cisco APIC";
    public static final String DEVICETYPE_CISCO_NEXUS_9000 = "Cisco ACI Nexus 9000";
    
    public static final String DISCOVERY="discovery";
    public static final String REDISCOVERY="rediscovery";
    public static final String TENANTDISCOVERY="tenantDiscovery";
    public static final String FAULTS="faultDiscovery";
    public static final String TENANTSHEALTH="fvTenant_Healthscore";
    
    private ACIUtil() {}
    
    public static ACIUtil getInstance() {
        return util;
    }
    
    /**
     * Checks the in-memory category first and queries the database only when it is "SDN". A null
     * MO or any lookup failure yields false.
     */
    public boolean isACIObject(OpManagerObject aciMO) {
        boolean isACI=false;
        try {
            isACI = "SDN".equals(aciMO.getCategory())? isACIObject(aciMO.getName()) : false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isACI;
    }
    
    /**
     * True only when getSDNMODetails returns an entry keyed by exactly this name and that entry's
     * category is "SDN". A null map, a missing entry or an exception all give false. The debug
     * line is written whenever an entry exists, even if its category differs.
     */
    public boolean isACIObject(String aciMOName) {
        boolean isACI=false;
        try {
            List<String> aciList = new ArrayList();
            aciList.add(aciMOName);
            Map<String,Map> aciObj = ACIDBHandler.getInstance().getSDNMODetails(aciList,"ACIObject");
            if (aciObj != null) {
                Map<String,Object> moProps = aciObj.get(aciMOName);
                if (moProps != null) {
                    String actualCategory = (String) moProps.get("category");
                    isACI = "SDN".equals(actualCategory);
                    RESTAPILogger.debug(" >>> Device ::: "+aciMOName+" is the ACI Object");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isACI;
    }
        
    /**
     * Returns one of three status strings rather than a boolean. "tenant_not_exist" means no
     * tenant row matches. "tenant_auth" is returned for admin and operator users without further
     * checks, or when the tenant's ACIID is among the ACIs listed for userName. "tenant_unauth"
     * covers everything else, including any exception. The admin and operator test reads the
     * current user from UserUtil, not from userName.
     */
    public String isTenantAuthorized(String tenantName, String userName) {
        try {
            DataObject tenantDO = ACIDBHandler.getInstance().getACITenants(tenantName);
            if (tenantDO == null || tenantDO.isEmpty()) {
                return "tenant_not_exist";
            } else if (UserUtil.getInstance().isAdminUser() || UserUtil.getInstance().isOPMOperatorUser()) {
                return "tenant_auth"; 
            } else {
                // The tenant's owning ACI id is compared against the keys of the map of ACIs
                // visible to userName, so the tenant is authorised exactly when its ACI is.
                Long aciId = (Long) tenantDO.getFirstValue("ACITenants", "ACIID");
                Map<Long, String> aciDevices = ACIDBHandler.getInstance().getAllACIs(userName);
                if(aciDevices.containsKey(aciId)) {
                    return "tenant_auth";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "tenant_unauth";
    }
    
    /**
     * Maps the short entity keys used by callers ("aci", "apic", "fabric", "tenant", "epg") to
     * table names. A new map is built on each call, so a caller can change its copy freely.
     */
    protected Map<String,String> getACIEntities(){
        Map<String,String> aciEntities = new HashMap();
        aciEntities.put("aci","ACIObject");
        aciEntities.put("apic","APICObject");
        aciEntities.put("fabric","ACIFabricObject");
        aciEntities.put("tenant","ACITenants");
        aciEntities.put("epg","ACIEPGs");
        return aciEntities;
    }
        
    /**
     * Resolves an ACI name to its MO id by having ACIDBHandler join the MO name with the ACIObject
     * table on ACIID. getTenantMOID below does the same against ACITenants on TENANTID.
     */
    private Long getACIMOID(String aciName) throws Exception {
        Properties userProps=new Properties();
        userProps.setProperty("joinTableName", getACIEntities().get("aci"));
        userProps.setProperty("joinTableColumn","ACIID");
        Long aciMOID = ACIDBHandler.getInstance().getIdForMOName(aciName,userProps);
        return aciMOID;
    }
    
    private Long getTenantMOID(String tenantName) throws Exception {
        Properties userProps=new Properties();
        userProps.setProperty("joinTableName", getACIEntities().get("tenant"));
        userProps.setProperty("joinTableColumn","TENANTID");
        Long tenantMOID = ACIDBHandler.getInstance().getIdForMOName(tenantName,userProps);
        return tenantMOID;
    }
      
    /**
     * Grades a 0 to 100 health score into a status code using half-open bands: above 90 up to 100
     * gives 5, above 50 up to 90 gives 2, and 0 up to 50 gives 1. Anything else, such as a
     * negative value, a value over 100 or NaN, keeps the default 7. For example, 90 gives 2 while
     * 91 gives 5, and 50 gives 1 while 50.5 gives 2. Status 5 is the only value the inventory
     * methods below count as not problematic.
     */
    public int getHSStatus(float healthScore) {
        int status=7;
        if (healthScore > 90 && healthScore <= 100) {
            status = 5;
        } else if (healthScore > 50 && healthScore <=90) {
            status = 2;
        } else if (healthScore >= 0 && healthScore <= 50) {
            status = 1;
        }
        return status;
    }
    
    /**
    *  This method will return the fabricIds of the all the ACI fabrics which have the given role
    * @param  aciName       The name of the ACI Object whose fabrics should be fetched
    * @param  role          Role of the Fabric client is interested in. For e.g, fabric, spine, leaf, superspine
    * @return Map           which contains the fabricId vs role. Returns empty Map if the device is not an ACI object or no fabric found
    */
    public Map getFabricRoleMap(String aciName, String role) {
        // Keys are fabric MO ids; values are the lower-cased role from the ACIFabricObject row.
        Map<Long,String> fabricIds = new HashMap();
        try {
            // Child ids come from the ACI's ACIChildMOMapping rows. An unknown ACI name gives an
            // empty list, which is still passed on to the handler.
            List<Long> fabricMoIds = getACIChildren(aciName,"ACIFabricObject");
            DataObject fabricDO = ACIDBHandler.getInstance().getFabricObjectDO(fabricMoIds);
            if (fabricDO != null) {
                Iterator itr = fabricDO.getRows("ACIFabricObject");
                while(itr.hasNext()) {
                    Row fabricRow = (Row) itr.next();
                    Long fabricId = (Long) fabricRow.get("ACIFABRICID");
                    // The stored role is lower-cased before comparing, so role must be passed in
                    // lower case. "fabric" acts as a wildcard that keeps every row. A row with a
                    // null ROLE throws here, and the catch returns whatever was collected before
                    // it.
                    String fabricRole = ((String) fabricRow.get("ROLE")).toLowerCase();
                    if("fabric".equals(role) || fabricRole.equals(role)) {
                        fabricIds.put(fabricId,fabricRole);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fabricIds;
    }
    
    /**
    * Computes the average health score for a specific entity for a given ACI device.
    * The method supports health score calculation for the overall ACI device ("ACI"), Fabric ("Fabric"), and Tenants ("Tenants").
    * @param  aciName       The name of the ACI Object whose entity's health score should be fetched
    * @param  aciMOID       The moid of the ACI Object whose entity's health score should be fetched
    * @param  entity        The type of entity ("ACI", "Fabric", "Tenants") for which the health score is computed.
    * @return float         The average health score of the specified entity, rounded to the nearest whole number.
    *                       Returns 0 if no valid data is available or if an error occurs.
    */
    public float getHealthScore(String aciName, Long aciMOID, String entity) {
        float healthScore = (float) 0.0;
        try {
            // Scores are read from today's raw statistics table for this probe only, so data
            // collected on earlier days is not part of the average.
            String statsTableName = ReportUtil.getInstance().getTodayRawTableName(NmsUtil.getProbeKey());
            List<Long> entityIds = new ArrayList();
            Map<String,Properties> moHSMap = null;
            float totalHS = 0;
            int totalCount = 0;
            switch(entity) {
                
                // The handler's result is keyed by MO name, so the lookup uses aciName, and a
                // missing entry leaves 0. The value must be stored as a Float, because the cast
                // unboxes it directly. A null map or a wrong type throws, and the catch returns 0.
                case "ACI":
                    entityIds.add(aciMOID);
                    moHSMap = ACIDBHandler.getInstance().getHealthScore(entityIds,entity,statsTableName,null);
                    Properties prop = moHSMap.get(aciName);
                    if(prop != null) {
                        healthScore =  (float) prop.get("healthScore");
                    }
                    break;
                    
                // Averages all fabric nodes regardless of role. Nodes with no stats entry are left
                // out of both the sum and the count. If none has one, 0/0 in float arithmetic
                // gives NaN, which the rounding below turns into 0. For example, scores 80, 95 and
                // 90 give 265 / 3 = 88.33, which rounds to 88.
                case "Fabric":
                    Map<Long,String> fabricRoleMap = getFabricRoleMap(aciName, "fabric");
                    if(!fabricRoleMap.isEmpty()) {
                        entityIds.addAll(fabricRoleMap.keySet());
                        moHSMap = ACIDBHandler.getInstance().getHealthScore(entityIds,entity,statsTableName,null);
                        for(String moName : moHSMap.keySet()) {
                            Properties props = moHSMap.get(moName);
                            totalHS += (float)props.get("healthScore");
                            totalCount++;
                        }
                        healthScore = totalHS / totalCount;
                    }
                    break;
                
                // Tenant scores come from the HEALTHSCORE column on each ACITenants row, not from
                // the stats table. The double cast unboxes the stored Integer first, because an
                // Integer object cannot be cast straight to float. With no tenant rows the average
                // is NaN, which rounds to 0.
                case "Tenants":
                    DataObject aciTenantsDO = ACIDBHandler.getInstance().getACITenantsDO(aciMOID,"ACIID");
                    if(aciTenantsDO != null) {
                        Iterator<Row> itr = (Iterator<Row>) aciTenantsDO.getRows("ACITenants");
                        while(itr.hasNext()) {
                            Row tenantRow = itr.next();
                            totalHS +=  (float)(int) tenantRow.get("HEALTHSCORE");
                            totalCount++;
                        }
                        healthScore = totalHS / totalCount;
                    }
                    break;
            }
            // Every branch passes through rounding. An entity string that matches no case leaves
            // the initial 0.
            healthScore = roundOffHS(healthScore);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return healthScore;
    }
    
    /**
     * Math.round on a float returns an int, which is widened back to float. For example, 88.5
     * becomes 89.0 and NaN becomes 0.0.
     */
    private float roundOffHS(float hs) {
        return Math.round(hs);
    }
    
    /**
    *  This method will provide the health score stat(healthScore and healthScore Status) of the ACI Object and its children
    * @param  aciName       The name of the ACI Object whose entities' health score should be fetched
    * @return List          which contains the health score stat of each entity
    */
    public List getInfraHealthStat(String aciName) {
        List infraHealthList = new ArrayList();
        try {
            String[] entities = {"ACI","Fabric","Tenants"};
            // A null name returns an empty list instead of three zero entries.
            if (aciName == null) {
                return infraHealthList;
            }
            // The ACI MO id is resolved once and shared by all three getHealthScore calls. A
            // failure here leaves the list empty.
            Long aciMOID = getACIMOID(aciName);
            for(String entity : entities) {
                Properties prop = new Properties();
                prop.setProperty("entity", entity);
                float healthScore = getHealthScore(aciName, aciMOID, entity);
                // healthScore is stored as a Float and status as an Integer through put.
                // getProperty returns null for values that are not Strings, so readers must use
                // get.
                prop.put("healthScore", healthScore);
                prop.put("status", getHSStatus(healthScore));
                // When no exception escapes, entries always come in the order ACI, Fabric,
                // Tenants.
                infraHealthList.add(prop);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return infraHealthList;
    }
    
    /**
     * Reads recent ACI faults for any entity by MO id. When userProps is given, it must hold an
     * Integer "range" and a Boolean "orderBy"; a missing orderBy fails on unboxing, and the method
     * returns an empty list. Without userProps, ACI objects get a limit of 10 unordered rows.
     * Other entities pass a null limit and no ordering, leaving the row count to ACIDBHandler.
     */
    public List getACIFaults(String entityName, Properties userProps) {
        List aciFaults = new ArrayList();
        try {
            Long entityMOID = MODBUtil.getInstance().getMoID(entityName);
            Integer rangeMax = null;
            boolean orderBy = false;
            if(userProps != null) {
                rangeMax = (Integer) userProps.get("range");
                orderBy = (Boolean) userProps.get("orderBy");
            } else if(ACIUtil.getInstance().isACIObject(entityName)){
                rangeMax = 10;
                orderBy = false;
            }
            DataObject aciFaultsDO = ACIDBHandler.getInstance().getACIRecentFaults(entityMOID,orderBy,rangeMax);
            if (aciFaultsDO != null) {
                Iterator itr = aciFaultsDO.getRows("ACIRecentFaults");
                while(itr.hasNext()) {
                    Properties aciFaultProp = new Properties();
                    Row faultRow = (Row) itr.next();
                    // Each fault column is cast to String, so every stored value, CREATIONTIME
                    // included, must be a string. A failed cast ends the loop and keeps the faults
                    // read before it.
                    aciFaultProp.setProperty("code", (String) faultRow.get("CODE"));
                    aciFaultProp.setProperty("cause", (String) faultRow.get("CAUSE"));
                    aciFaultProp.setProperty("creationTime", (String) faultRow.get("CREATIONTIME"));
                    aciFaultProp.setProperty("lifeCycle", (String) faultRow.get("LIFECYCLE"));
                    aciFaultProp.setProperty("affectedObject", (String) faultRow.get("AFFECTEDOBJECT"));
                    aciFaultProp.setProperty("descr", (String) faultRow.get("DESCRIPTION"));
                    aciFaults.add(aciFaultProp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return aciFaults;
    }
    
    /**
     * Builds a graph from one ACI's ACITopology rows. "linkDetails" is a list of source and
     * destination MO id pairs. "nodeDetails" maps each MO id seen in a link to its name, display
     * name, IP, status and type. With no links the map is returned without either key.
     */
    public Map getACITopoMap(String aciName) {
        Map<String,Object> aciTopoMap = new HashMap();
        try {
            Long aciMOID = getACIMOID(aciName);
            List link = new ArrayList();
            List<Long> moIdsList = new ArrayList();
            DataObject aciTopoDO = ACIDBHandler.getInstance().getACITopology(aciMOID);
            if(aciTopoDO != null) {
                Iterator itr = aciTopoDO.getRows("ACITopology");
                while (itr.hasNext()) {
                    Properties linkProp = new Properties();
                    Row topoRow = (Row) itr.next();
                    Long sourceMOId = (Long) topoRow.get("SOURCE_MOID");
                    Long destMOId = (Long) topoRow.get("DEST_MOID");
                    // Both ends of each link go into the id list, so a node on several links
                    // appears several times there. The node map is keyed by MO id, so each node
                    // still ends up in it once.
                    moIdsList.add(sourceMOId);
                    moIdsList.add(destMOId);
                    linkProp.put("sourceMOId", sourceMOId);
                    linkProp.put("destMOId", destMOId);
                    link.add(linkProp);
                }
            }
            if(moIdsList.isEmpty()) {
                return aciTopoMap;
            }
            Map<Long,Properties> nodeMap = new HashMap();
            Map<Long,Map> fullMOMap = ACIDBHandler.getInstance().getSDNMODetailsForMOID(moIdsList,"MO");
            for(Long moId : fullMOMap.keySet()) {
                Map moMap = fullMOMap.get(moId);
                // String.valueOf turns a missing value into the text "null" rather than leaving
                // the key out.
                String moName = String.valueOf(moMap.get("moName"));
                String displayName = String.valueOf(moMap.get("displayName"));
                String ipAddress = String.valueOf(moMap.get("ipAddress"));
                Integer statusNum = (Integer) moMap.get("status");
                String type = String.valueOf(moMap.get("type"));
                Properties nodeProp = new Properties();
                nodeProp.setProperty("moName", moName);
                nodeProp.setProperty("displayName", displayName);
                nodeProp.setProperty("ipAddress", ipAddress);
                nodeProp.put("status", statusNum);
                // statusStr is the localised severity name for the numeric status, read from
                // SeverityInfo.
                nodeProp.setProperty("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(statusNum)));
                nodeProp.setProperty("type", type);
                nodeMap.put(moId,nodeProp);
            }
            aciTopoMap.put("linkDetails", link);
            aciTopoMap.put("nodeDetails", nodeMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return aciTopoMap;
    }
    
    /**
    *  This method will provide the ids of the given ACI Objects Child types for eg,
    * Fabric, APIC
    * @param  aciName       		The name of the ACI Object
    * @param  childType             Type of the child of the ACI for eg,. Fabric, APIC
    * @return List<Long>            Child Ids of the Type of the ACI
    */
    public List<Long> getACIChildren(String aciName, String childType) {
        // Returns the CHILDMOID values of the ACI's mapping rows for the given child type, in the
        // order the DataObject returns them. An unknown ACI or any failure yields an empty or
        // partial list.
        List<Long> aciChildren = new ArrayList();
        try {
            Long aciMOID = getACIMOID(aciName);
            List<Long> aciMOIDs = new ArrayList();
            aciMOIDs.add(aciMOID);
            DataObject aciChildDO = ACIDBHandler.getInstance().getACIChildDO(aciMOIDs,childType);
            if (aciChildDO != null) {
                Iterator itr = aciChildDO.getRows("ACIChildMOMapping");
                while(itr.hasNext()) {
                    Row aciChildRow = (Row) itr.next();        
                    Long aciId = (Long) aciChildRow.get("CHILDMOID");
                    aciChildren.add(aciId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return aciChildren;
    }
    
    /**
    *  This method will provide the summary of the APIC devices under the ACI Object
    * @param  aciName       		The name of the ACI Object
    * @return List                  APIC's summary
    */
    public List getAPICSummary(String aciName) {
        List apicSummary = new ArrayList();
        try {
            List<Long> apicMoIds = getACIChildren(aciName,"APICObject");
            // With no APIC children, the method returns before making any further queries.
            if(apicMoIds.isEmpty()) {
                return apicSummary;
            }
            DataObject apicDO = ACIDBHandler.getInstance().getAPICObjectDO(apicMoIds);
            if (apicDO != null) {
                // MO details are fetched once for all APICs and matched to each row by APICID,
                // which is the key of this map.
                Map<Long,Map> apicMOMap = ACIDBHandler.getInstance().getSDNMODetailsForMOID(apicMoIds,"APICObject");
                Iterator itr = apicDO.getRows("APICObject");
                while(itr.hasNext()) {
                    // Each row has its own try. An APIC whose MO details are missing fails on the
                    // null map, is printed and skipped, and the remaining APICs are still listed.
                    try {
                        Properties apicProp = new Properties();
                        Row apicRow = (Row) itr.next();
                        Long apicId = (Long) apicRow.get("APICID");
                        Map apicMap = apicMOMap.get(apicId);
                        String apicMOName = String.valueOf(apicMap.get("moName"));
                        String displayName = String.valueOf(apicMap.get("displayName"));
                        String ipAddress = String.valueOf(apicMap.get("ipAddress"));
                        Integer status = (Integer) apicMap.get("status");
                        apicProp.setProperty("apicMOName", apicMOName);
                        apicProp.setProperty("displayName", displayName);
                        apicProp.setProperty("ipAddress", ipAddress);
                        apicProp.put("status", status);
                        apicProp.setProperty("adminState", (String) apicRow.get("ADMINSTATE"));
                        apicProp.setProperty("operState", (String) apicRow.get("OPERSTATE"));
                        apicProp.setProperty("healthState", (String) apicRow.get("HEALTHSTATE"));
                        apicProp.setProperty("failoverState", (String) apicRow.get("FAILOVERSTATE"));
                        apicProp.setProperty("mode", (String) apicRow.get("MODE"));
                        apicProp.setProperty("serialNumber", (String) apicRow.get("SERIALNUMBER"));
                        apicSummary.add(apicProp);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return apicSummary;
    }
    
    /**
    *  This method will provide the detail of Fabric device's children 
    * @param  aciName       		The name of the ACI Object
    * @return Map                   Fabric children(Infra devices - super-spine, spine and leaf) details grouped by role
    */
    public Map getFabricDetails(String aciName) {
        Map<String,List> fabricSummary = new HashMap();
        try {
            // The three known roles are seeded with empty lists, so callers always find these
            // keys, even for an ACI with no fabric nodes. A role outside them gets its own key
            // through computeIfAbsent below.
            String[] roles = {"superspine","spine","leaf"};
            for(String role : roles) {
                fabricSummary.put(role,new ArrayList());
            }
            List<Long> fabricMoIds = getACIChildren(aciName,"ACIFabricObject");
            DataObject fabricDO = ACIDBHandler.getInstance().getFabricObjectDO(fabricMoIds);
            if (fabricDO != null) {
                // MO details and health scores are fetched in bulk for all fabric ids before the
                // loop. The MO map is keyed by fabric id; the health map is keyed by MO name.
                Map<Long,Map> fabricMOMap = ACIDBHandler.getInstance().getSDNMODetailsForMOID(fabricMoIds,"ACIFabricObject");
                String statsTableName = ReportUtil.getInstance().getTodayRawTableName(NmsUtil.getProbeKey());
                Map<String,Properties> moHSMap = ACIDBHandler.getInstance().getHealthScore(fabricMoIds,"Fabric",statsTableName,null);
                Iterator itr = fabricDO.getRows("ACIFabricObject");
                while(itr.hasNext()) {
                    try {
                        Properties fabricProp = new Properties();
                        Row fabricRow = (Row) itr.next();
                        Long fabricId = (Long) fabricRow.get("ACIFABRICID");
                        Map fabricMap = fabricMOMap.get(fabricId);
                        String fabricMOName = String.valueOf(fabricMap.get("moName"));
                        String displayName = String.valueOf(fabricMap.get("displayName"));
                        String ipAddress = String.valueOf(fabricMap.get("ipAddress"));
                        Integer status = (Integer) fabricMap.get("status");
                        fabricProp.setProperty("fabricMOName", fabricMOName);
                        fabricProp.setProperty("displayName", displayName);
                        fabricProp.setProperty("ipAddress", ipAddress);
                        fabricProp.put("status", status);
                        fabricProp.setProperty("mode", (String) fabricRow.get("MODE"));
                        fabricProp.put("nodeId", (Long) fabricRow.get("NODEID"));
                        String role = (String) fabricRow.get("ROLE");
                        // The role is lower-cased so grouping matches the seeded keys; "Spine" and
                        // "spine" land in the same list.
                        role = role.toLowerCase();
                        fabricProp.setProperty("role",role);
                        fabricProp.setProperty("serialNumber", (String) fabricRow.get("SERIALNUMBER"));
                        fabricProp.put("podId", (Long) fabricRow.get("PODID"));
                        Properties hsProps = moHSMap.get(fabricMOName);
                        // Missing stats default to 0, and the score is rounded as in
                        // getHealthScore; for example, 72.6 becomes 73.0.
                        float healthScore = hsProps != null && hsProps.get("healthScore") != null ? (float) hsProps.get("healthScore") : 0.0F;
                        healthScore = roundOffHS(healthScore);
                        fabricProp.put("healthScore", healthScore);
                        fabricSummary.computeIfAbsent(role, k -> new ArrayList()).add(fabricProp);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fabricSummary;
    }
    
    /**
     * Builds one tenant's entry from its ACITenants row plus rows joined to it in the same
     * DataObject. The ManagedObject row supplies status, and ACIDBHandler.listAllChildren supplies
     * lists whose sizes become apCount, epgCount, bdCount and vrfCount. It throws when the
     * ManagedObject row or any of the AP, EPG, BD or VRF keys is missing, so each caller catches
     * around it. healthScore here is the stored Integer, not the rounded Float used elsewhere.
     */
    private Map getTenantProps(Row tenantRow, DataObject tenantDO) throws Exception{
        Map tenantProp = new HashMap();
        String tenantMOName = (String) tenantRow.get("NAME");
        Long tenantMOID =  (Long) tenantRow.get("TENANTID");
        tenantProp.put("tenantMOName", tenantMOName);
        tenantProp.put("dispName", (String) tenantRow.get("TENANTNAME"));
        tenantProp.put("alias", (String) tenantRow.get("NAMEALIAS"));
        tenantProp.put("healthScore", (Integer) tenantRow.get("HEALTHSCORE"));
        Row tenantMORow = tenantDO.getFirstRow("ManagedObject", tenantRow);
        Integer status = (Integer) tenantMORow.get("STATUS");
        tenantProp.put("status", status);
        Map<String, List> tenantChildren = ACIDBHandler.getInstance().listAllChildren(tenantDO,tenantMOID);
        int apCount = tenantChildren.get("AP").size();
        int epgCount = tenantChildren.get("EPG").size();
        int bdCount = tenantChildren.get("BD").size();
        int vrfCount = tenantChildren.get("VRF").size();
        tenantProp.put("apCount", apCount);
        tenantProp.put("epgCount", epgCount);
        tenantProp.put("bdCount", bdCount);
        tenantProp.put("vrfCount", vrfCount);
        return tenantProp;
    }
    
    /**
    * Retrieves a list of tenants associated with a specific ACI (Application Centric Infrastructure) device.
    * Each tenant entry in the list is represented as a Map containing detailed properties such as tenant name, alias,
    * health score, status, and counts of various child objects (e.g., VRFs, EPGs, etc.).
    * @param  aciName      The name of the ACI device for which tenants are to be retrieved.
    * @return List         A list of Maps, each representing a tenant and its associated properties.
    *                      The list is empty if no tenants are found, or if an error occurs during processing.
    */
    public List listACITenants(String aciName) {
        List tenantSummary = new ArrayList();
        try {
            Long aciMOID = getACIMOID(aciName);
            DataObject aciTenantsDO = ACIDBHandler.getInstance().getACITenantsDO(aciMOID,"ACIID");
            if(aciTenantsDO != null) {
                Iterator itr = aciTenantsDO.getRows("ACITenants");
                while(itr.hasNext()) {
                    // A failure for one tenant is printed and that tenant is left out; the other
                    // tenants are still returned.
                    try {
                        Row tenantRow = (Row) itr.next();
                        Map tenantProp = getTenantProps(tenantRow,aciTenantsDO);
                        tenantSummary.add(tenantProp);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tenantSummary;
    }
    
    /**Retrieves a summary of a specific tenant, including its name, display name, alias, health score, associated ACI object name, 
    * and its status description.
    * @param  tenantName    The name of the tenant whose summary should be retrieved.
    * @return Map           A map containing the summarized details of the tenant, such as:
    *                           <li>dispName - The human-readable name of the tenant</li>
    *                           <li>alias - The tenant's alias</li>
    *                           <li>healthScore - The tenant's health score</li>
    *                           <li>aciMOName - The name of the associated ACI object</li>
    *                           <li>aciDispName - The display name of the ACI object</li>
    *                           <li>statusStr - A human-readable status description</li>
    *                        An empty map is returned if the tenant is not found or an error occurs.
    */
    public Map getTenantSummary(String tenantName) {
        Map tenantSummary = new HashMap();
        try {
            Long tenantMOID = getTenantMOID(tenantName);
            // Uses the same handler call as listACITenants but filtered on TENANTID, so the
            // DataObject holds this tenant together with its ACI and MO rows.
            DataObject tenantDO = ACIDBHandler.getInstance().getACITenantsDO(tenantMOID,"TENANTID");
            if(tenantDO != null) {
                // Only the first ACITenants row is used, and the owning ACI comes from the
                // ACIObject row related to it.
                Row tenantRow = tenantDO.getFirstRow("ACITenants");
                Row aciRow = tenantDO.getFirstRow("ACIObject",tenantRow);
                String aciName = (String) aciRow.get("NAME");
                Long aciID = (Long) aciRow.get("ACIID");
                // getTenantProps replaces the whole map, which is why the ACI name, its display
                // name and statusStr are added after this call.
                tenantSummary = getTenantProps(tenantRow,tenantDO);
                tenantSummary.put("aciMOName", aciName);
                String dispName = MODBUtil.getInstance().getDisplayName(aciName);
                tenantSummary.put("aciDispName", dispName);
                // status was stored as an Integer; unboxing it to int gives the key for the
                // severity name lookup.
                int statusNum = (int) tenantSummary.get("status");
                tenantSummary.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(statusNum)));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return tenantSummary;
    }
    
    /**
     * Returns the same child lists that getTenantProps counts, keyed by child kind. The map is
     * empty when the tenant is unknown or the lookup fails.
     */
    public Map getTenantChildren(String tenantName) {
        Map tenantChildren = new HashMap();
        try {
            Long tenantMOID = getTenantMOID(tenantName);
            DataObject tenantDO = ACIDBHandler.getInstance().getACITenantsDO(tenantMOID,"TENANTID");
            if(tenantDO != null) {
                tenantChildren = ACIDBHandler.getInstance().listAllChildren(tenantDO, tenantMOID);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return tenantChildren;
    }
    
    /**
    * Retrieves a list of End Point Groups (EPGs) associated with the specified ACI device.
    * For each EPG, the method gathers the EPG name, grid ID, and the member count.
    * The result is returned as a list of maps (properties).
    *
    * @param  aciName             The name of the ACI device for which the EPGs should be retrieved.
    * @return List                A list of maps, where each map contains:
    *                             <li>epgID - The ID of the EPG</li>
    *                             <li>epgGridID - The grid ID formatted as "epg-{EPGID}"</li>
    *                             <li>epgDispName - The display name of the EPG</li>
    *                             <li>memberCount - The number of members in the EPG</li>
    *                             Returns an empty list if no EPGs are found or if an error occurs.
    */
    public List listEndPointGroups(String aciName) {
        List epgDetails = new ArrayList();
        Connection conn=null;
        DataSet aciEPGvsMem=null;
        try {
            Long aciMOID = getACIMOID(aciName);
            // The handler only builds the query. It runs here on a connection taken from
            // RelationalAPI, and the finally block hands both the DataSet and the connection to
            // closeDataSetAndConn whether or not the query succeeded.
            SelectQuery epgSQ = ACIDBHandler.getInstance().getACIEPGMemCount(aciMOID);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            aciEPGvsMem = relAPI.executeQuery(epgSQ, conn);
            while(aciEPGvsMem.next()){
                Long epgId = aciEPGvsMem.getAsLong("EPGID");
                String epgName = aciEPGvsMem.getAsString("DNAME");
                // Drops everything up to and including the slash before the first "/tn". For
                // example, "uni/tn-T1/ap-A/epg-E" becomes "tn-T1/ap-A/epg-E". Without "/tn",
                // indexOf gives -1, the +1 makes the cut at 0, and the whole name is kept.
                epgName = epgName.substring(epgName.indexOf("/tn")+1);
                // The count is cast through int, so the column must come back as an Integer. A
                // failure ends the loop and returns the groups read so far.
                int memCount = (int) aciEPGvsMem.getValue("EPGMemCOUNT");
                Properties epgMemProp = new Properties();
                epgMemProp.put("epgID", epgId);
                // The grid id prefixes the EPG id with "epg-"; for example, id 42 gives "epg-42".
                epgMemProp.setProperty("epgGridID","epg-"+epgId);
                epgMemProp.setProperty("epgDispName", epgName);
                epgMemProp.put("memberCount", memCount);
                epgDetails.add(epgMemProp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally{
            OpManagerDBUtil.getInstance().closeDataSetAndConn(aciEPGvsMem, conn);
        }
        return epgDetails;
    }
    
    /**
    * Retrieves a list of EPG members associated with a given End Point Group (EPG).
    * Each member is represented as a Map that contains the following properties:
    * - epgMemId
    * - monitor
    * - moName
    * - displayName
    * - ipAddress
    * - status
    * - statusStr (human-readable status)
    * - type, category, vendor
    *
    * @param  epgId                 The database ID of the EPG whose members should be retrieved.
    * @return List                  A list of Maps, where each Map represents a member with detailed properties.
    *                               The List is empty if no data is available or an error occurs.
    */
    public List getEPGMembers(Long epgId) {
        List epgMembers = new ArrayList();
        // Members are keyed by MONAME. Two rows with the same MO name leave only the later one,
        // and the result follows HashMap order, not row order.
        Map<String,Properties> epMap = new HashMap();
        try {
            List<String> moNamesList = new ArrayList();
            DataObject epgMemDO = ACIDBHandler.getInstance().getEPGMembersDO(epgId.longValue(), null ,null);
            if(epgMemDO != null){
                Iterator itr = epgMemDO.getRows("ACIEPGMembers");
                while(itr.hasNext()) {
                    try {
                        Row epgMemRow = (Row) itr.next();
                        Long memId =  (Long) epgMemRow.get("MEMBERID");
                        String moName = (String) epgMemRow.get("MONAME");
                        String ipAddr = (String) epgMemRow.get("IPADDRESS");
                        String memName = (String) epgMemRow.get("MEMBERNAME");
                        boolean isMonitored = (boolean) epgMemRow.get("ADVANCEMONITORING");
                        // Only members under advance monitoring are looked up in the MO table
                        // below; the rest keep the values from their EPG row.
                        if(isMonitored){
                            moNamesList.add(moName);
                        }
                        Properties epgMemProp = new Properties();
                        epgMemProp.put("epgMemId",memId);
                        // monitor holds "Stop" for a monitored member and "Start" otherwise.
                        epgMemProp.put("monitor",isMonitored ?  "Stop" : "Start");
                        epgMemProp.setProperty("moName",moName);
                        epgMemProp.setProperty("displayName", memName);
                        epgMemProp.setProperty("ipAddress", ipAddr);
                        // Status 7 and "NA" for type, category and vendor are defaults that remain
                        // for members without MO details.
                        int statusNum = 7;
                        epgMemProp.put("status", statusNum);
                        epgMemProp.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(statusNum)));
                        epgMemProp.setProperty("type", "NA");
                        epgMemProp.setProperty("category", "NA");
                        epgMemProp.setProperty("vendor", "NA");
                        epMap.put(moName, epgMemProp);
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            // The MO lookup is skipped when no member is monitored. Its map is keyed by MO name,
            // matching epMap.
            Map<String, Map> fullMOMap = moNamesList.isEmpty() ? new HashMap() : ACIDBHandler.getInstance().getSDNMODetails(moNamesList, "MO");
            for(String epMOName :  epMap.keySet()) {
                Properties epgMemProp = epMap.get(epMOName);
                Map moMap = fullMOMap.get(epMOName);
                // Monitored members take display name, IP, status, type, category and vendor from
                // their MO, replacing the values read from the EPG row.
                if(moMap != null && !moMap.isEmpty()) {
                    String displayName = String.valueOf(moMap.get("displayName"));
                    String ipAddress = String.valueOf(moMap.get("ipAddress"));
                    Integer status = (Integer) moMap.get("status");
                    String type = String.valueOf(moMap.get("type"));
                    String category = String.valueOf(moMap.get("category"));
                    String vendorName = String.valueOf(moMap.get("vendorName"));
                    epgMemProp.setProperty("displayName", displayName);
                    epgMemProp.setProperty("ipAddress", ipAddress);
                    epgMemProp.put("status", status);
                    epgMemProp.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    epgMemProp.setProperty("type", type);
                    epgMemProp.setProperty("category", category);
                    epgMemProp.setProperty("vendor", vendorName);
                }
                epgMembers.add(epgMemProp);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return epgMembers;
    }
    
    /**
     * Carries one advance-monitoring request onto its own thread. Only the exact string "start"
     * enables monitoring; any other action disables it. The session and userProps come from
     * advMonAddnlProps. userProps must hold USERID, USERNAME and clientAddress for the disable
     * path, and it is passed through to discovery on the enable path.
     */
    class ProcessAdvanceMonitoring implements Runnable {
        
        List<Long> epgMemList=null;
        Boolean action=null;
        HttpSession session = null;
        Properties userProps=null;
        /**
         * Set only inside run, and stays null when no member rows are found.
         */
        Long aciId=null;
        
        /**
         * A null advMonAddnlProps makes this constructor throw, which updateAdvanceMonitoring
         * turns into false. Missing entries just leave session or userProps null.
         */
        ProcessAdvanceMonitoring(List<Long> epgMemList, String action, Map<String, Object> advMonAddnlProps) {
            this.epgMemList =  epgMemList;
            this.action =  "start".equals(action);
            session = (HttpSession)advMonAddnlProps.get("httpSession");
            userProps =  (Properties)advMonAddnlProps.get("userProps");
        }
        
        @Override
        public void run() {
            List<String> ipAddrV4List=new ArrayList();
            List<String> moNameList=new ArrayList();
            Map<String, Object> deviceProps = new HashMap();
            try {
                DataObject epgMemDO = ACIDBHandler.getInstance().getEPGMembersDO(epgMemList);
                if(epgMemDO != null) {
                    // The ACI id is read from the first ACITenants row, so the credentials of that
                    // one ACI are used for every member in the request.
                    aciId = (Long)epgMemDO.getFirstRow("ACITenants").get("ACIID");
                    Iterator itr = epgMemDO.getRows("ACIEPGMembers");
                    while(itr.hasNext()) {
                        Row epgMemRow = (Row) itr.next();
                        Long memId =  (Long) epgMemRow.get("MEMBERID");
                        String ipAddr = (String) epgMemRow.get("IPADDRESS");
                        String moName = (String) epgMemRow.get("MONAME");
                        boolean isadvMon = (boolean) epgMemRow.get("ADVANCEMONITORING");
                        // When enabling, members already monitored are logged and skipped. The
                        // rest are queued by IP, and deviceProps maps each IP back to its member
                        // id.
                        if(action){
                            if(isadvMon) {
                                RESTAPILogger.critical("ProcessAdvanceMonitoring >>> Advance Monitoring has been already ENABLED for the EP ::: "+moName);
                                continue;
                            }
                            ipAddrV4List.add(ipAddr);
                            deviceProps.put(ipAddr, memId);
                        } else {
                            // When disabling, only monitored members are collected by MO name; the
                            // others are logged and left alone.
                            if(isadvMon) {
                                moNameList.add(moName);
                            } else {
                                RESTAPILogger.critical("ProcessAdvanceMonitoring >>> Advance Monitoring has been already DISABLED for the EP ::: "+moName);
                            }
                        }
                    }
                }
                if(action) {
                    // The ACI's credential names are joined with commas and the trailing comma is
                    // dropped; for example, rows "c1" and "c2" give "c1,c2". With no rows the
                    // string stays empty.
                    String credentialNames="";
                    DataObject credDO = RESTAPIUtil.getInstance().getDeviceChildCredentialMapDO(aciId);
                        if(credDO != null) {
                        Iterator<Row> itr = (Iterator<Row>) credDO.getRows("CredentialManager");
                        while(itr.hasNext()){
                            Row credRow = itr.next();
                            String credName = (String) credRow.get("CREDENTIALNAME");
                            credentialNames = credentialNames + credName + ",";
                        }
                    }
                    credentialNames = credentialNames.isEmpty() ? "" : credentialNames.substring(0,credentialNames.length()-1);
                    for(String ipAddr : ipAddrV4List) {
                        Long memberID = (Long) deviceProps.get(ipAddr);
                        // Each endpoint is discovered separately by IP, passing its member id, the
                        // joined credential names and the caller's userProps.
                        ACIDiscoveryHandler.getInstance().discoverEP(ipAddr,memberID,credentialNames,userProps);
                    }
                } else if(!moNameList.isEmpty()) {
                    // The audit entry is started before the delete and completed afterwards with a
                    // success or failure description. It is written in either case, with MOID set
                    // to -1.
                    Properties auditProps=new Properties();
                    HashMap auditOperations = OpManagerServerUtil.auditOperations;
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice")+"");                    
                    auditProps.put("TIME",System.currentTimeMillis()+"");
                    String userId = userProps.getProperty("USERID");
                    auditProps.put("MOID", "-1");
                    auditProps.put("USERNAME",userProps.getProperty("USERNAME"));
                    auditProps.put("CLIENTADDRESS",userProps.getProperty("clientAddress"));
                    String devicesToBeDeleted = String.join(",", moNameList);
                    // getHandle is called and its return value ignored before the static
                    // deleteObject. The MO names go to deleteObject as one comma-joined string.
                    DiscoverySettingsApi.getHandle();
                    int errCode = DiscoverySettingsApi.deleteObject(userId,devicesToBeDeleted);
                    // An error code of 2 is the only value handled as success. The session licence
                    // is then updated with the number of deleted devices, the EPG member rows are
                    // marked not monitored, and the devices are removed through SPMUtil.
                    // updateEPMO receives the full request list, including members that were
                    // already unmonitored.
                    if(errCode == 2) {
                        int deleteDeviceCount=moNameList.size();
                        OpManagerUtil.getInstance().setOPMLicenseInSession(session, deleteDeviceCount);
                        ACIDBHandler.getInstance().updateEPMO(epgMemList, false);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"), devicesToBeDeleted));
                        auditProps.put("LEVEL",3);
                        SPMUtil.deleteSwitchFromOpUtils(devicesToBeDeleted);
                    } else {
                        RESTAPILogger.critical("Delete Device failed: deviceName: " + devicesToBeDeleted + " - Error Code: " + errCode);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.actions.deleteobject.failure"), devicesToBeDeleted+" - Error Code: "+errCode));
                        auditProps.put("LEVEL",1);
                    }
                    AuditUtil.getInstance().auditEntry(auditProps);                    
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Starts the work on a new thread and returns true as soon as the thread starts. The outcome
     * of discovery or deletion is not reported back, and errors inside run are only printed. false
     * comes only from a failure to build or start the thread.
     */
    public boolean updateAdvanceMonitoring(List<Long> epgMemList, String action, Map<String, Object> advMonAddnlProps) {
        try {
            ProcessAdvanceMonitoring advMonRunnable=new ProcessAdvanceMonitoring(epgMemList,action,advMonAddnlProps);
            Thread advMonThread=new Thread(advMonRunnable);
            advMonThread.start();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Collects one column from every row of a table, in row order, keeping duplicates and nulls. A
     * null DataObject or an unknown table gives an empty or partial list through the catch.
     */
    public List getDOColValues(DataObject aciDO, String tableName, String columnName) {
        List moids = new ArrayList();
        try {
            Iterator itr = aciDO.getRows(tableName);
            while(itr.hasNext())  {
                Row moidRow = (Row)itr.next();
                moids.add(moidRow.get(columnName));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return moids;
    }
    
    /**
     * Starts from the topology object's own properties and, for APIC and Nexus 9000 types, adds
     * node and pod keys read from the ACI tables; other types get the plain properties. Returns
     * null if the name has no topology object, its type is null, or any other step throws.
     */
    public Properties getACIElementMODetails(String name) {
        try {
            OpManagerObject opmObj = (OpManagerObject)topoAPI.getByName(name);
            Properties moProps = opmObj.getProperties();
            Long moId = opmObj.getMoID();
            String deviceType = opmObj.getType();
            Properties prop = new Properties();
            switch (deviceType) {
                case DEVICETYPE_CISCO_APIC :{ prop = getAPICDetails(moId); break; }
                // Calls the Long overload, which returns node and pod details, not the
                // role-grouped summary returned by the String overload.
                case DEVICETYPE_CISCO_NEXUS_9000 :{ prop = getFabricDetails(moId); break;}
            }
            moProps.putAll(prop);
            return moProps;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads the APIC row by MO id and returns nodeId and podId as Longs, plus labels such as
     * "node-101" and "pod-1". An empty DataObject gives empty Properties. The Long values are
     * stored with put, so getProperty returns null for them, while the two label keys are strings.
     */
    public Properties getAPICDetails(Long apicMoId) {
        Properties prop = new Properties();
        try {
            DataObject apicDO = ACIDBHandler.getInstance().getAPICObjectDO(apicMoId.longValue());
            if (apicDO.isEmpty()) {
                return prop;
            }
            Row apicRow = apicDO.getRow("APICObject");
            String apicName = (String) apicRow.get("APICNAME");
            Long nodeId = (Long) apicRow.get("NODEID");
            Long podId = (Long) apicRow.get("PODID");
            String nodeStr = "node-"+nodeId;
            String podStr = "pod-"+podId;
            prop.put("nodeId", nodeId);
            prop.put("podId", podId);
            prop.put("nodeStr", nodeStr);
            prop.put("podStr", podStr);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return prop;
    }
    
    /**
     * Returns the same shape as getAPICDetails, read from the ACIFabricObject row of one fabric
     * node: nodeId, podId, and their "node-" and "pod-" labels.
     */
    public Properties getFabricDetails(Long fabricMoId) {
        Properties prop = new Properties();
        try {
            DataObject fabricDO = ACIDBHandler.getInstance().getFabricObjectDO(fabricMoId.longValue());
            if (fabricDO.isEmpty()) {
                return prop;
            }
            Row fabricRow = fabricDO.getRow("ACIFabricObject");
            String apicName = (String) fabricRow.get("NAME");
            Long nodeId = (Long) fabricRow.get("NODEID");
            Long podId = (Long) fabricRow.get("PODID");
            String nodeStr = "node-"+nodeId;
            String podStr = "pod-"+podId;
            prop.put("nodeId", nodeId);
            prop.put("podId", podId);
            prop.put("nodeStr", nodeStr);
            prop.put("podStr", podStr);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return prop;
    }
    
    /**
     * True only for the three ACI device-type strings above, matched exactly. null and any other
     * type give false.
     */
    public boolean isSDNDT(String deviceType) {
        try {
            List<String> aciDTs = new ArrayList();
            aciDTs.add(DEVICETYPE_CISCO_ACI);
            aciDTs.add(DEVICETYPE_CISCO_APIC);
            aciDTs.add(DEVICETYPE_CISCO_NEXUS_9000);
            if(!aciDTs.contains(deviceType)) {
                return false;
            }
            RESTAPILogger.debug(" >>> DT ::: "+deviceType+" belongs to SDN");
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Collects the GRAPHID of each GRAPHDETAILS row that RESTAPIUtil returns for the device type.
     * The list is empty when there are none or when the lookup fails.
     */
    public List<Long> getRESTAPIGraphIDs(String deviceType) {
        List<Long> restAPIGraphIDList = new ArrayList();
        try {
            DataObject raGraphsDO = RESTAPIUtil.getInstance().getRESTAPIGraphsDO(deviceType);
            if (raGraphsDO != null) {
                Iterator<Row> gItr = (Iterator<Row>) raGraphsDO.getRows("GRAPHDETAILS");
                while(gItr.hasNext()) {
                    Row gdRow = gItr.next();
                    Long graphId = (Long) gdRow.get("GRAPHID");
                    restAPIGraphIDList.add(graphId);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return restAPIGraphIDList;
    }
    
    /**
     * Clamps negative sizes to 0; for example, -1 becomes 0 and 3 stays 3.
     */
    public int convPositive(int size) {
        return size <0 ? 0 : size;
    }
    
    /**
     * Counts rows in the table mapped from the entity key, casts the DataObject size to int and
     * clamps it at 0. There is no catch here, so a null aciDO throws to the caller.
     */
    public int getACIEntityCount(DataObject aciDO, String entity) {
        Map<String,String> aciEntities = getACIEntities();
        return convPositive((int) aciDO.size(aciEntities.get(entity)));
    }
    
    /**
     * Runs the handler's aggregate query and reads PodCount from the first row, cast through int.
     * No row or any failure leaves 0. The finally block hands the DataSet and connection to
     * closeDataSetAndConn in every case.
     */
    public int getACIPodCount(Long aciMOID) {
        int podCount=0;
        Connection conn=null;
        DataSet aciPodDS=null;
        try {
            SelectQuery aciPodSQ = ACIDBHandler.getInstance().getACIPodCount(aciMOID);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            aciPodDS = relAPI.executeQuery(aciPodSQ,conn);
            if(aciPodDS.next()) {
                podCount = (int) aciPodDS.getValue("PodCount");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        finally{
            OpManagerDBUtil.getInstance().closeDataSetAndConn(aciPodDS, conn);
        }
        return podCount;
    }
    
    /**
     * Sends the new address as an MO property through request 204 of the RequestDispatcher and
     * reports the outcome in the returned Properties. "isIPExist" is "true" when the new address
     * is already in use; "isIPUpdated" is "true" after a change. Both are absent when the
     * addresses are equal or the request fails. A null oldIpAddr makes equals throw, and the empty
     * result is returned.
     */
    public Properties updateIP(String moName, String oldIpAddr, String newIpAddr) {
        Properties props = new Properties();
        try {
            if(oldIpAddr.equals(newIpAddr)) {
                RESTAPILogger.debug("updateIP() >>> New IP Address ::: "+newIpAddr+" is same as that of the old one for the device ::: "+moName);
            } else {
                Properties moProps = new Properties();
                moProps.put("ipAddress", newIpAddr);
                Properties reqProps = new Properties();
                reqProps.setProperty("OBJECT_NAME", moName);
                reqProps.put("MO_PROPERTIES",moProps);
                int requestid = 204;
                RequestDispatcher req = RequestDispatcher.getInstance();
                reqProps = req.getResultForRequest(reqProps, requestid,1);
                // Boolean.valueOf of a missing property gives false, so a reply without
                // isIpAddressExist is treated as a successful update.
                boolean isIpExist = Boolean.valueOf(reqProps.getProperty("isIpAddressExist"));
                if(isIpExist) {
                    RESTAPILogger.debug("updateIP() >>> IP Address ::: "+newIpAddr+" already exist.");
                    props.setProperty("isIPExist", "true");
                } else {
                    RESTAPILogger.critical("IP Address of the device ::: "+moName+" has been updated from  "+oldIpAddr+" to "+newIpAddr);
                    props.setProperty("isIPUpdated", "true");
                    Properties auditProps=new Properties();
                    HashMap auditOperations = OpManagerServerUtil.auditOperations;
                    // The audit entry names "ACI System" as the user, uses this host's canonical
                    // name as the client address, and records the MO id looked up by device name.
                    auditProps.put("USERNAME","ACI System");
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.device.audit.ipaddress.success")+"");
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.success"), oldIpAddr,newIpAddr));
                    auditProps.put("LEVEL",3);
                    auditProps.setProperty("MOID",String.valueOf(MODBUtil.getInstance().getMoID(moName)));
                    auditProps.put("TIME",System.currentTimeMillis()+"");
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return props;
    }
    
    /**
     * Icon keys per inventory type. The keys match getSDNInventoryTypes and the lower-cased fabric
     * roles collected in the inventory methods.
     */
    private Map getSDNInventoryIcons() {
        Map icons = new HashMap();
        icons.put("apic", "sdnAPICIcon");
        icons.put("superspine", "sdnSuperSpineIcon");
        icons.put("spine", "sdnSpineIcon");
        icons.put("leaf", "sdnLeafIcon");
        icons.put("tenant", "sdnTennantIcon");
        icons.put("epg", "sdnEndpointGroupsIcon");
        return icons;
    }
    
    /**
     * Localised display names per inventory type. Its key set decides which rows the inventory
     * methods emit, in HashMap order.
     */
    private Map getSDNInventoryTypes() {
        Map typeDispName = new HashMap();
        typeDispName.put("apic", NmsUtil.GetString("opm.ciscoaci.apic"));
        typeDispName.put("superspine", NmsUtil.GetString("opm.ciscoaci.superspine"));
        typeDispName.put("spine", NmsUtil.GetString("widget.header.spine"));
        typeDispName.put("leaf", NmsUtil.GetString("widget.header.leaf"));
        typeDispName.put("tenant", NmsUtil.GetString("widget.header.tenant"));
        typeDispName.put("epg", NmsUtil.GetString("opm.ciscoaci.endpointgroup"));
        return typeDispName;
    }
    
    /**
     * Builds one summary row per inventory type for the given ACIs, with display name, total
     * count, icon, and problematicCount when it is above 0. MSP central and server role 1 are
     * handed off to getSDNCentralInventory. APIC, tenant and EPG totals come from table sizes;
     * fabric totals come from counting rows per lower-cased role.
     */
    public List getSDNInventory(List<Long> aciIds) {
        List inventory = new ArrayList();
        try {
            if(NmsUtil.isMSPCentral || NmsUtil.getServerRole() == 1) {
                return getSDNCentralInventory(aciIds);
            }
            Map<String,List<Long>> aciMOMap = new HashMap();
            Map<String,Integer> aciTotalCount = new HashMap();
            Map<String,Integer> aciPrCount = new HashMap();
            DataObject aciDO = ACIDBHandler.getInstance().getSDNACIDO(aciIds);
            aciTotalCount.put("apic", ACIUtil.getInstance().getACIEntityCount(aciDO, "apic"));
            aciTotalCount.put("tenant", ACIUtil.getInstance().getACIEntityCount(aciDO, "tenant"));
            aciTotalCount.put("epg", ACIUtil.getInstance().getACIEntityCount(aciDO, "epg"));
            aciMOMap.put("apic",ACIUtil.getInstance().getDOColValues(aciDO,"APICObject","APICID"));
            aciMOMap.put("tenant",ACIUtil.getInstance().getDOColValues(aciDO,"ACITenants","TENANTID"));
            aciMOMap.put("epg",ACIUtil.getInstance().getDOColValues(aciDO,"ACIEPGs","EPGID"));
            Iterator fabricItr = aciDO.getRows("ACIFabricObject");
            while(fabricItr.hasNext()) {
                Row fabricRow = (Row) fabricItr.next();
                String role = ((String) fabricRow.get("ROLE")).toLowerCase();
                Long fabricId = (Long) fabricRow.get("ACIFABRICID");
                // Each fabric row adds 1 to its role's total and adds its id to that role's list.
                // For example, two leaf rows and one spine row give leaf 2 and spine 1. A role
                // with no rows has no entry and later reports 0.
                int roleCount = aciTotalCount.get(role) != null ? aciTotalCount.get(role)+1 : 1;
                aciTotalCount.put(role,roleCount);
                aciMOMap.computeIfAbsent(role,k -> new ArrayList()).add(fabricId);
            }
            List<Long> allMoids = aciMOMap.values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
            // EPG ids are removed before the status lookup, so EPGs always end with a problematic
            // count of 0. removeAll drops every matching id, including the same id if it appears
            // in another type's list.
            allMoids.removeAll(aciMOMap.get("epg"));
            Map<Long,Integer> moStatus = MODBUtil.getInstance().getMOvsStatusMap(allMoids);
            for(String type : aciMOMap.keySet()) {
                int prCount=0;
                List<Long> moids = aciMOMap.get(type);
                for(Long moid : moids) {
                    Integer status = moStatus.get(moid);
                    // A member counts as problematic when it has a status other than 5. Ids with
                    // no status entry are not counted.
                    if(status != null && status != 5) {
                        prCount++;
                    }
                }
                aciPrCount.put(type,prCount);
            }
            Map<String,String> typeDispName = getSDNInventoryTypes();
            Map<String,String> icons = getSDNInventoryIcons();
            // Only types present in typeDispName produce rows. A fabric role other than
            // superspine, spine or leaf is counted but never shown.
            for(String type : typeDispName.keySet()) {
                        Properties props = new Properties();
                        props.put("type", typeDispName.get(type));
                        int totalCount = aciTotalCount.get(type) != null ?  ACIUtil.getInstance().convPositive(aciTotalCount.get(type)) : 0;
                        props.put("totalCount",totalCount);
                        int prCount = aciPrCount.get(type) != null ? aciPrCount.get(type) : 0;
                        // problematicCount is left out rather than set to 0, so readers must treat
                        // a missing key as zero.
                        if(prCount > 0) {
                            props.put("problematicCount", prCount);
                        }
                        props.put("icon",icons.get(type));
                        inventory.add(props);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return inventory;
    }
    
    /**
     * Builds the same summary as getSDNInventory from the central ACI DataObject, but without
     * EPGs. EPGs are neither counted nor looked up, so the result has one row fewer.
     */
    private List getSDNCentralInventory(List<Long> aciIds) {
        List inventory = new ArrayList();
        try {
            Map<String,List<Long>> aciMOMap = new HashMap();
            Map<String,Integer> aciTotalCount = new HashMap();
            Map<String,Integer> aciPrCount = new HashMap();
            DataObject aciDO = ACIDBHandler.getInstance().getSDNCentralACIDO(aciIds);
            aciTotalCount.put("apic", ACIUtil.getInstance().getACIEntityCount(aciDO, "apic"));
            aciTotalCount.put("tenant", ACIUtil.getInstance().getACIEntityCount(aciDO, "tenant"));
            aciMOMap.put("apic",ACIUtil.getInstance().getDOColValues(aciDO,"APICObject","APICID"));
            aciMOMap.put("tenant",ACIUtil.getInstance().getDOColValues(aciDO,"ACITenants","TENANTID"));
            Iterator fabricItr = aciDO.getRows("ACIFabricObject");
            while(fabricItr.hasNext()) {
                Row fabricRow = (Row) fabricItr.next();
                String role = ((String) fabricRow.get("ROLE")).toLowerCase();
                Long fabricId = (Long) fabricRow.get("ACIFABRICID");
                int roleCount = aciTotalCount.get(role) != null ? aciTotalCount.get(role)+1 : 1;
                aciTotalCount.put(role,roleCount);
                aciMOMap.computeIfAbsent(role,k -> new ArrayList()).add(fabricId);
            }
            List<Long> allMoids = aciMOMap.values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
            
            Map<Long,Integer> moStatus = MODBUtil.getInstance().getMOvsStatusMap(allMoids);
            for(String type : aciMOMap.keySet()) {
                int prCount=0;
                List<Long> moids = aciMOMap.get(type);
                for(Long moid : moids) {
                    Integer status = moStatus.get(moid);
                    if(status != null && status != 5) {
                        prCount++;
                    }
                }
                aciPrCount.put(type,prCount);
            }
            Map<String,String> typeDispName = getSDNInventoryTypes();
            // Removing the epg key here is what keeps the loop below from emitting an EPG row.
            typeDispName.remove("epg");
            Map<String,String> icons = getSDNInventoryIcons();
            for(String type : typeDispName.keySet()) {
                        Properties props = new Properties();
                        props.put("type", typeDispName.get(type));
                        int totalCount = aciTotalCount.get(type) != null ?  ACIUtil.getInstance().convPositive(aciTotalCount.get(type)) : 0;
                        props.put("totalCount",totalCount);
                        int prCount = aciPrCount.get(type) != null ? aciPrCount.get(type) : 0;
                        if(prCount > 0) {
                            props.put("problematicCount", prCount);
                        }
                        props.put("icon",icons.get(type));
                        inventory.add(props);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return inventory;
    }
    
    /**
     * Joins the IP addresses of the given members with commas and trims the trailing comma; for
     * example, "ipA,ipB". A null IP appears as "null". No rows or a failure give an empty string.
     */
    public String getEPGMemberNames(List<Long> epgMemList) {
        String epgMemName = "";
        try {
            DataObject epgMemDO = ACIDBHandler.getInstance().getEPGMembersDO(epgMemList);
            if(epgMemDO != null){
                Iterator itr = epgMemDO.getRows("ACIEPGMembers");
                while(itr.hasNext()) {
                    Row epgMemRow = (Row) itr.next();
                    String ipAddr = (String) epgMemRow.get("IPADDRESS");
                    epgMemName=epgMemName+ipAddr+",";
                }
                epgMemName = epgMemName.endsWith(",") ? epgMemName.substring(0, epgMemName.length()-1) : epgMemName;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return epgMemName;
    }
    
    /**
     * When the deleted device is an ACI, deletes its tenants from the topology and the ACI's rows.
     */
    public void handleTenantsDeletion(String deviceName, Long moId) {
        try {
            // Non-ACI devices return at once, so this method can be called for every deleted
            // device.
            if (!isACIObject(deviceName)) {
                return;
            }
            // Tenant rows are read before deleteACIObject runs, because their names are needed to
            // delete the tenant topology objects.
            DataObject aciTenantsDO = ACIDBHandler.getInstance().getACITenantsDO(moId,"ACIID");
            if (aciTenantsDO != null) {
                Iterator itr = aciTenantsDO.getRows("ACITenants");
                while(itr.hasNext()) {
                    String tenantMOName = (String) ((Row) itr.next()).get("NAME");
                    // Each tenant's topology object and its sub-elements are deleted one by one. A
                    // failure stops the loop and, through the outer catch, skips deleteACIObject
                    // as well.
                    topoAPI.deleteObjectAndSubElements(tenantMOName);
                    RESTAPILogger.critical("ACIUtil ACI Tenant ::: "+tenantMOName+" deleted with the ACI ::: "+deviceName);
                }
            }
            ACIDBHandler.getInstance().deleteACIObject(moId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
