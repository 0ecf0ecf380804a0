/*
 * Caches uplink adapter ids from UplinkAdapterProps as host id string, then uplink name, then id,
 * using its own statement and maps instead of the base class's getQuery path. init prepares the
 * statement and registers the instance. fillDataMap reads the rows into uplinkMap and uplinkIdList
 * and points the base idMap and idList at them. getId and getIdIfExist look up the criteria keys
 * hostId and uplinkName. A missing uplink gets the id after the last one in uplinkIdList, which is
 * cached but not written to the table.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhysicalNICIdProvider extends DefaultIdProvider
{
    /**
     * Host id as a string, mapped to a map from uplink name to Long id.
     */
    Map<String, Map> uplinkMap = new HashMap<String, Map>(39);
    /**
     * Ids in load order, kept ascending by ORDER BY UPLINK_ID and by appending new ids at the end;
     * getNewId reads only the last one.
     */
    List uplinkIdList = new ArrayList(39);
    static PhysicalNICIdProvider singletonIns = null;
    /**
     * Statement id set by init, so fillDataMap depends on init having run first.
     */
    private static int preparedStmtToGetUplinkId;
    
    /**
     * Static, so it belongs to the class rather than the instance; true only while refreshCache
     * reloads.
     */
    private static boolean refreshPNICCache = false;
    
    public static synchronized PhysicalNICIdProvider getInstance()
        {                    
            if (singletonIns == null)
                {
                    singletonIns = new PhysicalNICIdProvider();
                    singletonIns.init();
                    singletonIns.fillDataMap();
                }
            return singletonIns;
        }

    /**
     * Reloads into the same objects: uplinkMap is cleared first, and uplinkIdList keeps its
     * entries because rows are not appended during a refresh.
     */
    @Override
    public void refreshCache()
        {
            refreshPNICCache = true;
            fillDataMap();
            refreshPNICCache = false;
        }
    
    @Override
    public void init()
        {
           final String queryToGetUplinkId = "Select VHOST_ID,UPLINK_NAME,UPLINK_ID from UplinkAdapterProps ORDER BY UPLINK_ID"; 
           preparedStmtToGetUplinkId = NmsUtil.relapi.getPreparedStatementID(queryToGetUplinkId);
            registerIDProvider(this);
        }
    
    /**
     * Reads every uplink row and groups ids by host id string; row (7, vmnic0, 120) becomes
     * uplinkMap {"7": {"vmnic0": 120}}. Errors are printed and whatever was read so far is kept;
     * in all cases the result set is closed and the statement returned.
     */
    @Override
    public synchronized void fillDataMap()
        {
            final PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(preparedStmtToGetUplinkId);
            ResultSet rs = null;
            try
            {
                final PreparedStatement preparedStmt = ps.getPreparedStatement();
                rs = NmsUtil.relapi.executeQuery(preparedStmt);
                if(refreshPNICCache){
                    uplinkMap.clear();
                }
                if(rs!=null){
                    while (rs.next())
                    {
                        long vhostId = rs.getLong("VHOST_ID");
                        String uplinkName = rs.getString("UPLINK_NAME");
                        long uplinkId = rs.getLong("UPLINK_ID");
                        
                        Map uplinkNameIdMap = uplinkMap.get(vhostId+"");
                        if(uplinkNameIdMap==null){
                            uplinkNameIdMap = new HashMap(15);
                            uplinkMap.put(vhostId+"",uplinkNameIdMap);
                        }
                        uplinkNameIdMap.put(uplinkName, uplinkId);
                        if(!refreshPNICCache){
                            uplinkIdList.add(uplinkId);
                        }
                    }
                }
            }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                finally
                    {
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        NmsUtil.relapi.returnPreparedStatement(ps);
                    }
            
            refreshPNICCache = false;
            // Points the base class's idMap and idList at these objects, so getIndexMap and
            // getIndexList return the uplink cache.
            setIndexMap(uplinkMap);
            setIndexList(uplinkIdList);
        }

    /**
     * The hostId value is used in its string form, so a Long 7 and a String "7" find the same
     * entry; when no id is cached, getNewId allocates one.
     */
    @Override
    public synchronized long getId(Map criteriaMap)
        {
            if(refreshPNICCache){
                fillDataMap();
            }
            
            long id = -1L;
            String hostId = criteriaMap.get("hostId")+"";
            String  uplinkName = (String) criteriaMap.get("uplinkName");
            Map uplinkNameIdMap = uplinkMap.get(hostId);
            if(uplinkNameIdMap!=null && uplinkNameIdMap.get(uplinkName)!=null){
                id = (Long)uplinkNameIdMap.get(uplinkName);
            }
            if(id == -1L)
                {
                    id = getNewId(criteriaMap);
                }
            return id;
        }

    /**
     * Same lookup as getId but returns -1 instead of allocating.
     */
    @Override
    public synchronized long getIdIfExist(Map criteriaMap)
        {
            long id = -1L;
            String hostId = criteriaMap.get("hostId")+"";
            String  uplinkName = (String) criteriaMap.get("uplinkName");
            Map uplinkNameIdMap = uplinkMap.get(hostId);
            if(uplinkNameIdMap!=null && uplinkNameIdMap.get(uplinkName)!=null){
                id = (Long)uplinkNameIdMap.get(uplinkName);
            }
            return id;
        }

    /**
     * The next id is one past the last element of uplinkIdList, or one past
     * NmsUtil.getBatch_StartID() when the list is empty; a list ending in 120 gives 121. The id is
     * stored under the criteria's host and uplink name, replacing any earlier one, and appended to
     * uplinkIdList. Unlike the base version, this one does not throw and does not insert into the
     * table.
     */
    @Override
    public synchronized long getNewId(Map criteriaMap)
        {
            long newId = NmsUtil.getBatch_StartID() + 1L;
            if (!uplinkIdList.isEmpty())
            {
                final int lastIndex = uplinkIdList.size() - 1;
                final long temp = ((Long)uplinkIdList.get(lastIndex));
                newId = temp + 1;
            }
            String hostId = criteriaMap.get("hostId")+"";
            String  uplinkName = (String) criteriaMap.get("uplinkName");
            
            Map uplinkNameIdMap = uplinkMap.get(hostId);
            if(uplinkNameIdMap==null){
                uplinkNameIdMap = new HashMap(15);
                uplinkMap.put(hostId,uplinkNameIdMap);
            }
            uplinkNameIdMap.put(uplinkName, newId);
            uplinkIdList.add(newId);
            return newId;
        }
    
}
