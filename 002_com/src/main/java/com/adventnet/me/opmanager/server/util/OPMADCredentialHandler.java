/*
 * Stores and reads which business views an AD domain, optionally narrowed by a group filter, is
 * scoped to, persisting Long id arrays through ADCredentialHandler under category 1. Writes flow
 * from addADAuthConfig or updateADAuthConfig, which take the "OPMADResources" map, through
 * updateOPMADDomainProps, which tags it as add or modify, to doWithOPMADResources. That method
 * then either inserts, or deletes and re-inserts. Reads deserialize the stored streams into one
 * flat id list, which getAllDomainSpecBusinessView uses to mark the matching views as checked.
 * removeDeletedBV strips one view id from every stored config, and the public static
 * isSelectedGroups flag is rewritten as a side effect of each read.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.ADCredentialHandler;
import com.calvodex.opmanager.server.ADScopeHandler;

import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OPMADCredentialHandler implements ADScopeHandler{

    /**
     * Passed to ADCredentialHandler in the same argument position as the category that
     * removeDeletedBV reads back and writes again.
     */
    public static final int OPM = 6;

    /**
     * Reset to false at the start of each stored-config read and set true once any entry holds
     * serialized data; it is static, so concurrent readers share it.
     */
    public static boolean isSelectedGroups = false;

    private static OPMADCredentialHandler opmAdCredentialHandler = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized OPMADCredentialHandler getInstance() {

        if (opmAdCredentialHandler == null) {
            opmAdCredentialHandler = new OPMADCredentialHandler();
        }
        return opmAdCredentialHandler;
    }


    /**
     * With a filter list, each filter id gets the same resource settings, and an empty list stores
     * nothing. With no list, only loginType 1 stores a domain-wide entry under filter -1.
     */
    @Override
    public void addADAuthConfig(Map paramsMap, long domainId, List filterIds) throws Exception {
        long filterId = -1;

        if(filterIds != null) {
            Iterator groups = filterIds.iterator();
            while(groups.hasNext()){
                filterId = (Long) groups.next();
                updateOPMADDomainProps((HashMap) paramsMap.get("OPMADResources"), domainId,  filterId);
            }
        } else{
            if((Integer)(paramsMap.get("loginType")) == 1) {
                updateOPMADDomainProps((HashMap) paramsMap.get("OPMADResources"), domainId,  -1);
            }
        }
    }

    @Override
    public void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception {
        updateOPMADDomainProps((HashMap) paramsMap.get("OPMADResources"), domainId, filterID);
    }

    /**
     * Returns every business view, with the ones stored for this domain and filter marked as
     * checked.
     */
    public List getDomainGroup(Long domainID, long filterID) throws Exception {
        Long[] devIDs = getOPMADAuthConfig(domainID.longValue(), filterID);
        return getAllDomainSpecBusinessView(devIDs);
    }

    public void updateOPMADGroups(Map paramsMap, long domainId, long filterID) throws Exception {
        updateOPMADDomainProps((HashMap) paramsMap.get("OPMADResources"), domainId, filterID);
    }

    /**
     * An operation other than "add" or "modify" (case-insensitive) sets neither flag, so
     * doWithOPMADResources does nothing.
     */
    public void updateOPMADDomainProps(Map props, long domainId, long filterID) throws Exception {
        LinkedHashMap map = new LinkedHashMap();
        map.put("BvIds", props.get("BvIds"));
        String operation = (String) props.get("operation");
        // The long parameters are autoboxed to Long here, which matches the (Long) casts in
        // doWithOPMADResources.
        map.put("filterID", filterID);
        map.put("privilege", props.get("privilege"));
        map.put("AD_ID", domainId);
        
        if(operation.equalsIgnoreCase("modify")) {
            map.put("editField", "true");
        } else if(operation.equalsIgnoreCase("add")) {
            map.put("addField", "true");
        }
        doWithOPMADResources(map);
    }

    public void doWithOPMADResources(HashMap devMap) throws Exception {
        Long[] bvIds = (Long[])(Long[]) devMap.get("BvIds");
        
        if("true".equalsIgnoreCase((String)devMap.get("addField"))) {
            // The add flag is checked first, but maps built by updateOPMADDomainProps carry only
            // one of the two flags.
            getInstance().addOPMADAuthConfig((Long)devMap.get("AD_ID"), (Long) devMap.get("filterID"), getIdArray(bvIds));
        } else if("true".equalsIgnoreCase((String)devMap.get("editField"))) {
            getInstance().updateOPMADAuthconfig((Long) devMap.get("AD_ID"), (Long) devMap.get("filterID"), getIdArray(bvIds));
        }
    }

    /**
     * A null array, including an empty one turned into null by getIdArray, stores nothing.
     */
    public  void addOPMADAuthConfig(long domainID, long filterID, Long[] bvIds) throws Exception {
        if (bvIds != null) {
            ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 1, OPM, bvIds);
        }
    }

    /**
     * Flattens the arrays of all stored entries, so entries [1,2] and [3] give three ids, in
     * HashMap iteration order. The result is null when nothing is stored and an empty array when
     * every entry held null.
     */
    public Long[] getOPMADAuthConfig(long domainID, long filterID) throws Exception {
        Long[] bvIds = null;
        HashMap BvGroups = getOPMADAuthConfig(ADCredentialHandler.getInstance().getADAuthConfig(domainID, filterID, 1));
        ArrayList<Long> bvList = null;
        if (BvGroups != null) {
            bvList = new ArrayList<>();
            Iterator it = BvGroups.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Long[] bvOneArr = (Long[]) pair.getValue();
                if (bvOneArr != null) {
                    bvList.addAll(Arrays.asList(bvOneArr));
                }
            }
        }
        return bvList != null ? bvList.toArray(new Long[0]) : null;
    }

    /**
     * Turns an empty array into null so that add and update store nothing instead of an empty
     * list.
     */
    private Long[] getIdArray(Long[] devIdArr) {
        if (devIdArr == null || devIdArr.length < 1) {
            devIdArr = null;
        }
        return devIdArr;
    }

    public void updateOPMADAuthconfig(long domainID, long filterID, Long[] bvIds) throws Exception {
        // Delete happens first, so an update with no ids clears the domain's stored scope
        // entirely.
        ADCredentialHandler.getInstance().deleteADAuthConfig(domainID,filterID);
        addOPMADAuthConfig(domainID, filterID, bvIds);
    }

    // Reads the serialized business view id arrays stored per AD entry
    @SuppressWarnings({ "unchecked"})
	private HashMap getOPMADAuthConfig(HashMap adDetails) throws Exception {
        isSelectedGroups = false;
        HashMap BvGroups = null;
        // An empty input returns null rather than an empty map, and callers treat that as "nothing
        // stored".
        if (!adDetails.isEmpty()) {
            BvGroups = new HashMap();
            ObjectInputStream obIn = null;
            Iterator it = adDetails.entrySet().iterator();
            while (it.hasNext()) {
                try {
                    Map.Entry pair = (Map.Entry) it.next();
                    obIn = (ObjectInputStream) pair.getValue();                    
                    // Each value is a stream holding one serialized Long[]; a null stream is kept
                    // as a null entry under the same key.
                    BvGroups.put(pair.getKey(), (obIn != null ? (Long[]) obIn.readObject() : null));
                    if (obIn != null) {
                        isSelectedGroups = true;
                    }
                } finally {
                    // Closed in finally, so a failed readObject or cast still releases this
                    // entry's stream before the exception propagates.
                    if (obIn != null) {
                        obIn.close();
                    }
                }
            }
            if (adDetails.size() <= 0) {
                isSelectedGroups = false;
            }
        }
        return BvGroups;
    }

    
    /**
     * Lists every business view joined with its MapDB label. Each entry is a Properties object
     * with name, displayName and checked=true when its id is among bvIds. Query errors are only
     * printed, so the list may be partial or empty.
     */
    public List getAllDomainSpecBusinessView(Long[] bvIds) {
            
        List bvList = new ArrayList();
        ResultSet rs = null;
        Statement stmt= null;
        Connection conn = null;            

        List bvs = null;                
        if(bvIds != null )
        {                        
        	bvs = Arrays.asList(bvIds);                                          
        }
        else{
        	bvs = new ArrayList();
        }
        try {
                        
            String query = "SELECT BusinessViewDetails.ID,BusinessViewDetails.GROUPNAME as BVNAME,MapDB.LABEL FROM BusinessViewDetails inner join MapDB on MapDB.NAME=BusinessViewDetails.NAME";
            conn = RelationalAPI.getInstance().getConnection();
            stmt=conn.createStatement();;
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                Properties prop = new Properties();
                prop.put("name", rs.getString("BVNAME"));
                prop.put("displayName", rs.getString("LABEL"));  
                long id = rs.getLong("ID");
                // The primitive id is autoboxed to Long, so it compares equal to the Long elements
                // of bvIds.
                if(bvs.contains(id))
                {
                    prop.put("checked", true);
                }
                bvList.add(prop);
            }
        } catch (Exception ex) {
                ex.printStackTrace();
        } finally {
            try {

                // Closed in reverse order of opening; a failure in one close skips the ones after
                // it.
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }

                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bvList;
    }

    /**
     * Builds one USERTOBUSINESSVIEWMAPPINGS row per id and saves them all in a single persistence
     * add.
     */
    public void associateBV(Long userId,boolean isAdmin,Long[] bvIds) throws Exception
    {
        DataObject obj = DataAccess.constructDataObject();
        int len = bvIds.length;
        for(int i=0;i<len;i++)
        {
            Row r = new Row("USERTOBUSINESSVIEWMAPPINGS");
            r.set("LOGIN_ID", userId);
            r.set("BV_ID", bvIds[i]);
            obj.addRow(r);
        }
    
        MickeyLiteUtil.getPersistence().add(obj);
    }
    /**
     * Rewrites every stored category-1 AD entry that has group ids, keeping its category and
     * filter. For example, ids [4,7,9] with bvId 7 become [4,9], and an entry without the id is
     * written back unchanged.
     */
    public void removeDeletedBV(long bvId) throws Exception
    {
       ObjectInputStream obIn = null;
       try
       {
            ArrayList<HashMap<Long,HashMap>> allBVs =  ADCredentialHandler.getInstance().getADAuthConfig(1); 
            for(HashMap<Long,HashMap> entry :allBVs)
            {
                Iterator it = entry.entrySet().iterator();
                
                for (Map.Entry<Long,HashMap> pair : entry.entrySet())
                {
                    long ad_id = pair.getKey();
                    HashMap details = pair.getValue();
                    obIn = (ObjectInputStream) details.get("groupIds");            
                    Long[] bvIds = obIn != null ? (Long[]) obIn.readObject() : null;
                    Integer category = (Integer)details.get("category");
                    Long filterId = (Long)details.get("filterID");
                    if(bvIds != null) {
                        List<Long> bvIDlist = new ArrayList<>(Arrays.asList(bvIds));
                        // Long.valueOf forces remove(Object); a bare long would pick remove(int)
                        // and drop an element by position.
                        bvIDlist.remove(Long.valueOf(bvId));
                        bvIds = bvIDlist.toArray(new Long[0]);
                        if(filterId == null) {
                            // A missing filter becomes -1, the same value addADAuthConfig uses for
                            // domain-wide entries.
                            filterId = -1l;
                        }
                        ADCredentialHandler.getInstance().updateADAuthConfig(ad_id, filterId, 1, category, bvIds);
                    }
                }
            }
        } finally {
            if (obIn != null) {
                obIn.close();
            }
        }
    }

}
