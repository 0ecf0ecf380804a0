/*
 * Gives the SDN/ACI code one shared place to read and write its ACI tables. Three small helpers
 * (get, in, moJoin) serve most lookups through the DataAccess API, while batch reads and updates
 * build JDBC statements with one "?" per id. ACI rows hang off an ACI's MOID: APICs, fabric nodes,
 * tenants, topology and child mappings carry ACIID, EPGs carry TENANTID and members carry EPGID,
 * which is the chain the readers and deleteACIObject follow. Beyond the singleton instance it
 * keeps no state. Several list methods stop early when handed no ids, some returning an empty
 * result and some a null DataObject.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.restapi.RESTAPILogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes the ACI tables (ACIObject, APICObject, ACIFabricObject, ACITenants,
 * ACITenantChildren, ACIEPGs, ACIEPGMembers, ACIChildMOMapping, ACITopology, ACIRecentFaults).
 */
public class ACIDBHandler {

    /**
     * Created lazily by getInstance; the class holds no other state.
     */
    private static ACIDBHandler handler = null;

    private ACIDBHandler() {}

    /**
     * Synchronized so that two threads calling it first at the same time still share one instance.
     */
    public static synchronized ACIDBHandler getInstance() {
        if (handler == null) {
            handler = new ACIDBHandler();
        }
        return handler;
    }

    /**
     * Selects every column of tableName and of each joined table whose rows match criteria;
     * getAllACIMONames passes a null criteria to read the whole table.
     */
    private DataObject get(String tableName, Criteria criteria, Join... joins) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        for (Join join : joins) {
            sq.addJoin(join);
        }
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(criteria);
        return DataAccess.get(sq);
    }

    /**
     * Builds a tableName.columnName IN (...) criteria; ids must not be null, since toArray is
     * called on it.
     */
    private Criteria in(String tableName, String columnName, List<Long> ids) {
        return new Criteria(Column.getColumn(tableName, columnName), ids.toArray(new Long[0]), QueryConstants.IN);
    }

    /**
     * Inner join matching tableName.columnName to ManagedObject.MOID, so rows without a managed
     * object are dropped.
     */
    private Join moJoin(String tableName, String columnName) {
        return new Join(tableName, "ManagedObject", new String[]{columnName}, new String[]{"MOID"}, Join.INNER_JOIN);
    }

    /**
     * MO details keyed by name: moName, displayName, ipAddress, status, type, category.
     * tableName "MO" means any managed object; other names restrict to the MOs with a row there.
     */
    public Map<String, Map> getSDNMODetails(List<String> moNames, String tableName) throws Exception {
        // Re-keys the MOID-keyed result by MO name; two rows with the same name would leave only
        // the later one.
        Map<String, Map> result = new HashMap();
        for (Map.Entry<Long, Map> entry : getSDNMODetails("mo.NAME", moNames, tableName).entrySet()) {
            result.put((String) entry.getValue().get("moName"), entry.getValue());
        }
        return result;
    }

    public Map<Long, Map> getSDNMODetailsForMOID(List<Long> moIds, String tableName) throws Exception {
        return getSDNMODetails("mo.MOID", moIds, tableName);
    }

    /**
     * Shared by the name and MOID lookups: keyColumn is always "mo.NAME" or "mo.MOID" from the two
     * callers, and the keys are bound as parameters, never concatenated.
     */
    private Map<Long, Map> getSDNMODetails(String keyColumn, List<?> keys, String tableName) throws Exception {
        Map<Long, Map> result = new LinkedHashMap();
        // With no keys it returns before building an empty IN list.
        if (keys == null || keys.isEmpty()) {
            return result;
        }
        // Only the five table names getIdColumn knows reach the SQL as a join; any other name,
        // such as "MO", leaves the query unrestricted.
        String idColumn = getIdColumn(tableName);
        // Left joins keep MOs that have no OpManagerObject or TopoObject row; their category and
        // ipAddress are then null.
        StringBuilder sql = new StringBuilder("select mo.MOID, mo.NAME, mo.DISPLAYNAME, mo.STATUS, mo.TYPE, opm.CATEGORY, topo.IPADDRESS from ManagedObject mo left join OpManagerObject opm on opm.NAME = mo.NAME left join TopoObject topo on topo.NAME = mo.NAME");
        if (idColumn != null) {
            sql.append(" join ").append(tableName).append(" t on t.").append(idColumn).append(" = mo.MOID");
        }
        // One placeholder per key: three keys give "in (?,?,?)".
        sql.append(" where ").append(keyColumn).append(" in (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        // Connection, statement and result set are closed by try-with-resources even when the
        // query fails.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < keys.size(); i++) {
                ps.setObject(i + 1, keys.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map moMap = new HashMap();
                    moMap.put("moId", rs.getLong("MOID"));
                    moMap.put("moName", rs.getString("NAME"));
                    moMap.put("displayName", rs.getString("DISPLAYNAME"));
                    // getInt returns 0 when STATUS is SQL NULL.
                    moMap.put("status", rs.getInt("STATUS"));
                    moMap.put("type", rs.getString("TYPE"));
                    moMap.put("category", rs.getString("CATEGORY"));
                    moMap.put("ipAddress", rs.getString("IPADDRESS"));
                    // Keyed by MOID, so a second joined row for the same MO replaces the first;
                    // LinkedHashMap keeps the order the rows arrive in.
                    result.put(rs.getLong("MOID"), moMap);
                }
            }
        }
        return result;
    }

    /**
     * Primary-key column of each ACI table whose rows carry an MO id; null for any other name. A
     * null tableName throws NullPointerException from the string switch.
     */
    private String getIdColumn(String tableName) {
        switch (tableName) {
            case "ACIObject": return "ACIID";
            case "APICObject": return "APICID";
            case "ACIFabricObject": return "ACIFABRICID";
            case "ACITenants": return "TENANTID";
            case "ACIEPGs": return "EPGID";
            default: return null;
        }
    }

    /**
     * Looks tenants up by their NAME column, which isTenantExists relies on.
     */
    public DataObject getACITenants(String tenantName) throws Exception {
        return get("ACITenants", new Criteria(Column.getColumn("ACITenants", "NAME"), tenantName, QueryConstants.EQUAL));
    }

    /**
     * The ACI devices the user sees: all of them, or for a user restricted to business views those
     * in its views.
     */
    public Map<Long, String> getAllACIs(String userName) throws Exception {
        Map<Long, String> acis = new HashMap();
        // The filter string from OpManagerDBUtil is appended to the query as returned; the column
        // handed to it is a.NAME.
        String sql = "select a.ACIID, a.NAME from ACIObject a" + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("a.NAME", userName);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    acis.put(rs.getLong(1), rs.getString(2));
                }
            }
        }
        return acis;
    }

    /**
     * MOID of the MO of this name that has a row in userProps' joinTableName on joinTableColumn.
     */
    public Long getIdForMOName(String moName, Properties userProps) throws Exception {
        // These name the table and the column joined against ManagedObject.MOID, so only MOs with
        // a row there match.
        String joinTable = userProps.getProperty("joinTableName");
        String joinColumn = userProps.getProperty("joinTableColumn");
        DataObject dobj = get("ManagedObject", new Criteria(Column.getColumn("ManagedObject", "NAME"), moName, QueryConstants.EQUAL),
                new Join("ManagedObject", joinTable, new String[]{"MOID"}, new String[]{joinColumn}, Join.INNER_JOIN));
        // Null when no MO matches; otherwise the MOID of the first row.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("ManagedObject", "MOID");
    }

    /**
     * Returns null, not an empty DataObject, for no ids; callers must check.
     */
    public DataObject getFabricObjectDO(List<Long> fabricMoIds) throws Exception {
        if (fabricMoIds == null || fabricMoIds.isEmpty()) {
            return null;
        }
        return get("ACIFabricObject", in("ACIFabricObject", "ACIFABRICID", fabricMoIds));
    }

    public DataObject getFabricObjectDO(long fabricMoId) throws Exception {
        return get("ACIFabricObject", new Criteria(Column.getColumn("ACIFabricObject", "ACIFABRICID"), fabricMoId, QueryConstants.EQUAL));
    }

    /**
     * Same contract as getFabricObjectDO: null for a null or empty list.
     */
    public DataObject getAPICObjectDO(List<Long> apicMoIds) throws Exception {
        if (apicMoIds == null || apicMoIds.isEmpty()) {
            return null;
        }
        return get("APICObject", in("APICObject", "APICID", apicMoIds));
    }

    public DataObject getAPICObjectDO(long apicMoId) throws Exception {
        return get("APICObject", new Criteria(Column.getColumn("APICObject", "APICID"), apicMoId, QueryConstants.EQUAL));
    }

    /**
     * Latest health score (Float) of each MO, keyed by MO name, from the health score polls
     * ("..._Healthscore") stored in the given stats table.
     */
    public Map<String, Properties> getHealthScore(List<Long> moIds, String entity, String statsTableName, Properties userProps) throws Exception {
        // Keyed by MO name; each value carries the entity label and a Float under healthScore.
        // Properties.getProperty cannot read that Float because it is not a String, so read it
        // with get.
        Map<String, Properties> hsMap = new HashMap();
        if (moIds == null || moIds.isEmpty()) {
            return hsMap;
        }
        // statsTableName is inserted as text, not bound. lower(pd.NAME) like '%healthscore'
        // matches poll names ending in healthscore in any case, e.g. "Tenant_HealthScore".
        StringBuilder sql = new StringBuilder("select mo.NAME, s.VAL from ManagedObject mo join PolledData pd on pd.AGENT = mo.NAME join ")
                .append(statsTableName).append(" s on s.POLLID = pd.ID where lower(pd.NAME) like '%healthscore' and mo.MOID in (");
        for (int i = 0; i < moIds.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        // Ascending TTIME order matters: the rows for one MO arrive oldest first and each
        // overwrites the last, so the map ends with the newest value; 91.0 then 87.5 leaves 87.5.
        sql.append(") order by s.TTIME");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < moIds.size(); i++) {
                ps.setLong(i + 1, moIds.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Properties props = new Properties();
                    props.setProperty("entity", entity);
                    // getFloat gives 0.0 for a NULL VAL.
                    props.put("healthScore", rs.getFloat(2));
                    hsMap.put(rs.getString(1), props);
                }
            }
        }
        return hsMap;
    }

    /**
     * Tenants with their ManagedObject and ACIObject rows, selected by columnName (ACIID or
     * TENANTID) equal to id.
     */
    public DataObject getACITenantsDO(Long id, String columnName) throws Exception {
        // Inner joins drop tenants missing their ManagedObject (TENANTID = MOID) or ACIObject row;
        // columnName is used as given, as ACIID or TENANTID.
        return get("ACITenants", new Criteria(Column.getColumn("ACITenants", columnName), id, QueryConstants.EQUAL),
                moJoin("ACITenants", "TENANTID"),
                new Join("ACITenants", "ACIObject", new String[]{"ACIID"}, new String[]{"ACIID"}, Join.INNER_JOIN));
    }

    public DataObject getACIRecentFaults(Long moId, boolean orderBy, Integer rangeMax) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ACIRecentFaults"));
        sq.addSelectColumn(Column.getColumn("ACIRecentFaults", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ACIRecentFaults", "MOID"), moId, QueryConstants.EQUAL));
        // orderBy is handed to SortColumn as its direction flag for CREATIONTIME.
        sq.addSortColumn(new SortColumn(Column.getColumn("ACIRecentFaults", "CREATIONTIME"), orderBy));
        // A null rangeMax returns every fault of the MO.
        if (rangeMax != null) {
            sq.setRange(new Range(1, rangeMax));
        }
        return DataAccess.get(sq);
    }

    public DataObject getACITopology(Long aciMOID) throws Exception {
        return get("ACITopology", new Criteria(Column.getColumn("ACITopology", "ACIID"), aciMOID, QueryConstants.EQUAL));
    }

    public DataObject getACIChildDO(List<Long> aciMOIDs, String childType) throws Exception {
        // aciMOIDs must not be null (see in); a null childType keeps every child type.
        Criteria criteria = in("ACIChildMOMapping", "ACIID", aciMOIDs);
        if (childType != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ACIChildMOMapping", "CHILDTYPE"), childType, QueryConstants.EQUAL));
        }
        return get("ACIChildMOMapping", criteria);
    }

    /**
     * The tenant's application profiles, EPGs, bridge domains and VRFs by their names: keys AP,
     * EPG, BD and VRF, each always present.
     */
    public Map<String, List> listAllChildren(DataObject tenantDO, Long tenantMOID) throws Exception {
        // The four keys are filled first, so callers can read each list without a null check, even
        // for a tenant with no children.
        Map<String, List> children = new HashMap();
        children.put("AP", new ArrayList());
        children.put("EPG", new ArrayList());
        children.put("BD", new ArrayList());
        children.put("VRF", new ArrayList());
        // EPG names come from ACIEPGs; the other kinds come from ACITenantChildren below.
        DataObject epgDO = get("ACIEPGs", new Criteria(Column.getColumn("ACIEPGs", "TENANTID"), tenantMOID, QueryConstants.EQUAL));
        Iterator itr = epgDO.getRows("ACIEPGs");
        while (itr.hasNext()) {
            children.get("EPG").add(((Row) itr.next()).get("DNAME"));
        }
        DataObject childDO = get("ACITenantChildren", new Criteria(Column.getColumn("ACITenantChildren", "TENANTID"), tenantMOID, QueryConstants.EQUAL));
        itr = childDO.getRows("ACITenantChildren");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // Each row joins the list of its CHILDTYPE; a type other than the four gets a new list
            // of its own.
            children.computeIfAbsent((String) row.get("CHILDTYPE"), k -> new ArrayList()).add(row.get("DNAME"));
        }
        return children;
    }

    /**
     * EPGID, DNAME and EPGMemCOUNT of each EPG of the ACI (view ACIEPGMemCount).
     */
    public SelectQuery getACIEPGMemCount(Long aciMOID) {
        // Returns the query without running it, for the caller to run or extend.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ACIEPGMemCount"));
        sq.addSelectColumn(Column.getColumn("ACIEPGMemCount", "EPGID"));
        sq.addSelectColumn(Column.getColumn("ACIEPGMemCount", "DNAME"));
        sq.addSelectColumn(Column.getColumn("ACIEPGMemCount", "EPGMemCOUNT"));
        sq.setCriteria(new Criteria(Column.getColumn("ACIEPGMemCount", "ACIID"), aciMOID, QueryConstants.EQUAL));
        return sq;
    }

    /**
     * PodCount of the ACI (view ACIPodCount).
     */
    public SelectQuery getACIPodCount(Long aciMOID) {
        // Also returned without running it.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ACIPodCount"));
        sq.addSelectColumn(Column.getColumn("ACIPodCount", "PodCount"));
        sq.setCriteria(new Criteria(Column.getColumn("ACIPodCount", "ACIID"), aciMOID, QueryConstants.EQUAL));
        return sq;
    }

    /**
     * Members of an EPG, optionally narrowed to one IP address and one MO name.
     */
    public DataObject getEPGMembersDO(long epgId, String ipAddress, String moName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ACIEPGMembers", "EPGID"), epgId, QueryConstants.EQUAL);
        // Each null filter is skipped, so epgId alone returns every member of the EPG.
        if (ipAddress != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ACIEPGMembers", "IPADDRESS"), ipAddress, QueryConstants.EQUAL));
        }
        if (moName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ACIEPGMembers", "MONAME"), moName, QueryConstants.EQUAL));
        }
        return get("ACIEPGMembers", criteria);
    }

    /**
     * The given members with their EPG and tenant rows.
     */
    public DataObject getEPGMembersDO(List<Long> memberIds) throws Exception {
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        // Inner joins drop members whose EPG or tenant row is missing.
        return get("ACIEPGMembers", in("ACIEPGMembers", "MEMBERID", memberIds),
                new Join("ACIEPGMembers", "ACIEPGs", new String[]{"EPGID"}, new String[]{"EPGID"}, Join.INNER_JOIN),
                new Join("ACIEPGs", "ACITenants", new String[]{"TENANTID"}, new String[]{"TENANTID"}, Join.INNER_JOIN));
    }

    /**
     * Marks the members as (not) monitored as devices; unmonitored members lose their MO name.
     */
    public void updateEPMO(List<Long> memberIds, boolean isMonitored) throws Exception {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        // Unmonitoring also clears MONAME: with isMonitored false and two ids the SQL is "...set
        // ADVANCEMONITORING = ?, MONAME = null where MEMBERID in (?,?)".
        StringBuilder sql = new StringBuilder("update ACIEPGMembers set ADVANCEMONITORING = ?" + (isMonitored ? "" : ", MONAME = null") + " where MEMBERID in (");
        for (int i = 0; i < memberIds.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            ps.setBoolean(1, isMonitored);
            for (int i = 0; i < memberIds.size(); i++) {
                // Index 1 holds the flag, so member ids start at 2: ids [7, 9] bind to 2 and 3.
                ps.setLong(i + 2, memberIds.get(i));
            }
            ps.executeUpdate();
        }
    }

    /**
     * Same for the members monitored as the device of this name (a deleted device).
     */
    public void updateEPMO(String moName, boolean isMonitored) throws Exception {
        // Matches by MONAME, so with isMonitored false every member tied to that device is
        // detached in one statement.
        String sql = "update ACIEPGMembers set ADVANCEMONITORING = ?" + (isMonitored ? "" : ", MONAME = null") + " where MONAME = ?";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setBoolean(1, isMonitored);
            ps.setString(2, moName);
            ps.executeUpdate();
        }
    }

    /**
     * Marks the members with this IP address as monitored through the device moName.
     */
    public void enableEPMO(String ipAddress, String moName) throws Exception {
        // Every member with this IP is updated, across all EPGs and ACIs.
        String sql = "update ACIEPGMembers set ADVANCEMONITORING = ?, MONAME = ? where IPADDRESS = ?";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setBoolean(1, true);
            ps.setString(2, moName);
            ps.setString(3, ipAddress);
            ps.executeUpdate();
        }
    }

    /**
     * The central rows of getSDNCentralACIDO plus the EPGs of the ACIs' tenants.
     */
    public DataObject getSDNACIDO(List<Long> aciIds) throws Exception {
        DataObject aciDO = getSDNCentralACIDO(aciIds);
        if (aciIds != null && !aciIds.isEmpty()) {
            // EPGs are filtered by their tenant's ACIID through the join.
            aciDO.merge(get("ACIEPGs", in("ACITenants", "ACIID", aciIds),
                    new Join("ACIEPGs", "ACITenants", new String[]{"TENANTID"}, new String[]{"TENANTID"}, Join.INNER_JOIN)));
        }
        return aciDO;
    }

    /**
     * APIC, fabric and tenant rows of the given ACIs.
     */
    public DataObject getSDNCentralACIDO(List<Long> aciIds) throws Exception {
        // Unlike the fabric and APIC lookups, no ids yields an empty writable DataObject rather
        // than null, so getSDNACIDO can always merge into it.
        DataObject aciDO = new WritableDataObject();
        if (aciIds == null || aciIds.isEmpty()) {
            return aciDO;
        }
        aciDO.merge(get("APICObject", in("APICObject", "ACIID", aciIds)));
        aciDO.merge(get("ACIFabricObject", in("ACIFabricObject", "ACIID", aciIds)));
        aciDO.merge(get("ACITenants", in("ACITenants", "ACIID", aciIds)));
        return aciDO;
    }

    public List<String> getAllACIMONames() {
        List<String> names = new ArrayList();
        try {
            // A null criteria reads every ACIObject row. On failure the error is logged and the
            // names gathered so far are returned.
            DataObject aciDO = get("ACIObject", null);
            Iterator itr = aciDO.getRows("ACIObject");
            while (itr.hasNext()) {
                names.add((String) ((Row) itr.next()).get("NAME"));
            }
        } catch (Exception ex) {
            RESTAPILogger.error("Exception while fetching the ACI names", ex);
        }
        return names;
    }

    /**
     * True when at least one tenant row has this name.
     */
    public boolean isTenantExists(String tenantMOName) throws Exception {
        DataObject tenantDO = getACITenants(tenantMOName);
        return tenantDO != null && !tenantDO.isEmpty();
    }

    /**
     * Adds the ACIObject row of a discovered ACI, or renames it on rediscovery.
     */
    public void handleACIObject(Map<String, Object> aciProps, boolean isUpdate) throws Exception {
        // aciId must be a Long in aciProps, or the cast fails.
        Long aciId = (Long) aciProps.get("aciId");
        DataObject aciDO = get("ACIObject", new Criteria(Column.getColumn("ACIObject", "ACIID"), aciId, QueryConstants.EQUAL));
        // Reuses the existing row for the ACIID, so rediscovery updates it in place rather than
        // adding a second row.
        Row aciRow = aciDO.isEmpty() ? new Row("ACIObject") : aciDO.getFirstRow("ACIObject");
        aciRow.set("ACIID", aciId);
        aciRow.set("NAME", aciProps.get("name"));
        aciRow.set("NODENAME", aciProps.get("nodeName"));
        // The row's presence chooses between add and update; isUpdate only shapes the log line.
        if (aciDO.isEmpty()) {
            aciDO.addRow(aciRow);
            DataAccess.add(aciDO);
        } else {
            aciDO.updateRow(aciRow);
            DataAccess.update(aciDO);
        }
        RESTAPILogger.debug("ACIObject row " + (isUpdate ? "updated" : "added") + " for " + aciProps.get("name"));
    }

    /**
     * Ids of the credentials named in the comma separated list; null for no names.
     */
    public Long[] getCredentialIds(String credentialNames) throws Exception {
        // Null for no names, but an empty array when names are given and none of them is found.
        if (credentialNames == null || credentialNames.trim().isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList();
        // Each name is trimmed and unknown names are skipped, so "credA, credB" with only credA
        // stored yields one id.
        for (String name : credentialNames.split(",")) {
            DataObject credDO = get("CredentialManager", new Criteria(Column.getColumn("CredentialManager", "CREDENTIALNAME"), name.trim(), QueryConstants.EQUAL));
            if (!credDO.isEmpty()) {
                ids.add((Long) credDO.getFirstValue("CredentialManager", "CREDENTIALID"));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * Deletes the rows of the ACI and of everything found under it (tenants, their children, EPGs
     * and members, APICs, fabric nodes, topology, faults).
     */
    public void deleteACIObject(Long aciId) throws Exception {
        // Order matters: members go before EPGs, and faults before tenants and child mappings,
        // because those deletes select through tables that are removed later; ACIObject goes last.
        String[] sqls = {
            "delete from ACIEPGMembers where EPGID in (select e.EPGID from ACIEPGs e join ACITenants t on t.TENANTID = e.TENANTID where t.ACIID = ?)",
            "delete from ACIEPGs where TENANTID in (select TENANTID from ACITenants where ACIID = ?)",
            "delete from ACITenantChildren where TENANTID in (select TENANTID from ACITenants where ACIID = ?)",
            "delete from ACIRecentFaults where MOID in (select TENANTID from ACITenants where ACIID = ?) or MOID in (select CHILDMOID from ACIChildMOMapping where ACIID = ?) or MOID = ?",
            "delete from ACITenants where ACIID = ?",
            "delete from APICObject where ACIID = ?",
            "delete from ACIFabricObject where ACIID = ?",
            "delete from ACIChildMOMapping where ACIID = ?",
            "delete from ACITopology where ACIID = ?",
            "delete from ACIObject where ACIID = ?"
        };
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (String sql : sqls) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    // Counts the ? marks and binds aciId to each; the fault statement has three,
                    // the last matching the faults of the ACI's own MOID.
                    int params = sql.length() - sql.replace("?", "").length();
                    for (int i = 1; i <= params; i++) {
                        ps.setLong(i, aciId);
                    }
                    ps.executeUpdate();
                }
            }
        }
    }
}
