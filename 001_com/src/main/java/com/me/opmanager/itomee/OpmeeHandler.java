/*
 * Caches the probes from RegionalServerInfo, the customers from CustomerInfo and the
 * probe-to-customer links from CustomerToRegionalServerMap in three maps. getInstance fills them
 * once, on first use, and reInitializeCache swaps in fresh copies. Every lookup reads the maps
 * under the instance lock. Lookups by id go straight to the probes map, while lookups by name scan
 * it in STARTID order.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The probes known to this server (RegionalServerInfo: STARTID, NAME, DISPLAYNAME) and the
 * customers (sites) they belong to (CustomerInfo, CustomerToRegionalServerMap), cached and reread by
 * reInitializeCache.
 */
public class OpmeeHandler {

    private static OpmeeHandler instance = null;
    /**
     * Maps a probe id to a map holding PROBEID, NAME and DISPLAYNAME; iteration follows the
     * STARTID order of the query.
     */
    private Map<Long, HashMap> probes = new LinkedHashMap<Long, HashMap>();
    private Map<Long, String> customers = new LinkedHashMap<Long, String>();
    /**
     * Maps a probe (REGIONALSERVERID) to its customer id; when a probe appears in more than one
     * row, the last row read wins.
     */
    private Map<Long, Long> probeToCustomer = new HashMap<Long, Long>();

    public static synchronized OpmeeHandler getInstance() {
        if (instance == null) {
            instance = new OpmeeHandler();
            // The cache is filled before the instance is returned, and other getInstance callers
            // wait on the class lock meanwhile, so nobody gets an instance with empty maps.
            instance.reInitializeCache();
        }
        return instance;
    }

    /**
     * Builds the three maps in locals and assigns the fields only at the end, so a reader never
     * sees a half-read set. If a query fails, the error is logged and the maps as read up to that
     * point still replace the cached ones.
     */
    public synchronized void reInitializeCache() {
        Map<Long, HashMap> p = new LinkedHashMap<Long, HashMap>();
        Map<Long, String> c = new LinkedHashMap<Long, String>();
        Map<Long, Long> pc = new HashMap<Long, Long>();
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery("select STARTID, NAME, DISPLAYNAME from RegionalServerInfo order by STARTID");
            while (rs.next()) {
                HashMap probe = new HashMap();
                long id = rs.getLong(1);
                probe.put("PROBEID", id);
                probe.put("NAME", rs.getString(2));
                // A probe without a DISPLAYNAME shows its NAME instead.
                probe.put("DISPLAYNAME", rs.getString(3) != null ? rs.getString(3) : rs.getString(2));
                p.put(id, probe);
            }
            // Closed here because rs is reused for the next query; the finally block closes only
            // the result set held at that time.
            rs.close();
            rs = NmsUtil.relapi.executeQuery("select CUSTOMERID, CUSTOMERNAME from CustomerInfo order by CUSTOMERID");
            while (rs.next()) {
                c.put(rs.getLong(1), rs.getString(2));
            }
            rs.close();
            rs = NmsUtil.relapi.executeQuery("select CUSTOMERID, REGIONALSERVERID from CustomerToRegionalServerMap");
            while (rs.next()) {
                pc.put(rs.getLong(2), rs.getLong(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "OpmeeHandler: cannot read the probes", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        probes = p;
        customers = c;
        probeToCustomer = pc;
    }

    public synchronized Vector getAllProbeNames() {
        Vector names = new Vector();
        for (HashMap probe : probes.values()) {
            names.add(probe.get("NAME"));
        }
        return names;
    }

    public synchronized List getProbeList() {
        return new ArrayList(probes.values());
    }

    public synchronized String getProbeName(long probeID) {
        HashMap probe = probes.get(probeID);
        return probe == null ? null : (String) probe.get("NAME");
    }

    public String getProbeName(String probeID) {
        try {
            // A non-numeric id such as "abc" gives null, the same as an unknown id.
            return getProbeName(Long.parseLong(probeID));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized long getProbeIDForProbeName(String probeName) {
        for (Map.Entry<Long, HashMap> e : probes.entrySet()) {
            if (e.getValue().get("NAME").equals(probeName)) {
                return e.getKey();
            }
        }
        // -1 means no probe has that name; the comparison is exact and case-sensitive.
        return -1;
    }

    public synchronized String getProbeDisplayName(String probeName) {
        for (HashMap probe : probes.values()) {
            if (probe.get("NAME").equals(probeName)) {
                return (String) probe.get("DISPLAYNAME");
            }
        }
        // An unknown name comes back as it was given.
        return probeName;
    }

    public synchronized HashMap getProbeIDVsDisplayName() {
        HashMap map = new LinkedHashMap();
        for (Map.Entry<Long, HashMap> e : probes.entrySet()) {
            map.put(e.getKey(), e.getValue().get("DISPLAYNAME"));
        }
        return map;
    }

    public synchronized HashMap getProbeMapByProbeID(String probeID) {
        try {
            return probes.get(Long.parseLong(probeID));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized Map getCustomerMap() {
        return new LinkedHashMap(customers);
    }

    /** Customer id to name, with the probes of each customer under "<id>_probes". */
    public synchronized Map getCustomerMapForWidget() {
        Map map = new LinkedHashMap();
        for (Map.Entry<Long, String> e : customers.entrySet()) {
            List probeNames = new ArrayList();
            // For each customer this scans every link, so the cost is customers times links, and a
            // link to a probe not in the cache is skipped. For example, customer 5 "Acme" with
            // probes 1 and 2 yields 5 → "Acme" and "5_probes" → [the display names of 1 and 2].
            // The keys therefore mix Long ids and String keys.
            for (Map.Entry<Long, Long> pc : probeToCustomer.entrySet()) {
                if (pc.getValue().equals(e.getKey()) && probes.containsKey(pc.getKey())) {
                    probeNames.add(probes.get(pc.getKey()).get("DISPLAYNAME"));
                }
            }
            map.put(e.getKey(), e.getValue());
            map.put(e.getKey() + "_probes", probeNames);
        }
        return map;
    }

    public synchronized List getAllCustomerIDs() {
        return new ArrayList(customers.keySet());
    }

    public synchronized long getCustomerIDForProbe(long probeID) {
        Long c = probeToCustomer.get(probeID);
        // Returns -1 when the probe has no customer link.
        return c == null ? -1 : c;
    }

    /**
     * The join that ties rows to their customer (site) on an MSP server, on the given site id
     * column; empty elsewhere, where there are no customers.
     */
    public String getProbeJoin(String siteIdColumn, boolean leftJoin) {
        // Returning "" lets callers append the result to their SQL unconditionally. For example,
        // getProbeJoin("Site.ID", true) on MSP gives " LEFT JOIN CustomerInfo ON
        // Site.ID=CustomerInfo.CUSTOMERID ".
        if (!NmsUtil.isMSPEdition) {
            return "";
        }
        return (leftJoin ? " LEFT JOIN " : " INNER JOIN ") + "CustomerInfo ON " + siteIdColumn + "=CustomerInfo.CUSTOMERID ";
    }
}
