/*
 * Finds managed objects whose probe ID matches no region object or whose site ID matches no
 * customer, and repairs them by setting both IDs again. getData scans one MOID batch and returns
 * the offending names, keyed by whether central or a probe ran the scan, plus the probe ID under
 * its own key. performAction and addDataInReport each call getProbeID first, which removes that
 * probe ID entry from the map, so their loops see only name lists.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WrongIDSyncHandler implements SyncHandler
{
    private static final int MO_NAME             = 0;
    private static final int SITEID              = 1;
    private static final int PROBEID             = 2;

    /**
     * Keys of the map built by getData: 0 and 1 hold lists of object names, and 2 holds a
     * one-element list with the probe ID as a string.
     */
    public static final int UPDATE_IN_CENTRAL    = 0;
    public static final int UPDATE_IN_PROBE      = 1;
    public static final int PROBE_ID             = 2;

    /**
     * Listed in the same order as the keys UPDATE_IN_CENTRAL (0) and UPDATE_IN_PROBE (1).
     */
    private static final String[] REPORT_HEADERS = new String[] { "Wrong IDs in Central", "Wrong IDs in Probe" };
    
    public final String module = "ID Issues";

    @Override
    public Map getData(final long probeID)
    {
        Map dataMap = new HashMap();
        // IDs below 10000000000 are treated as the first batch: probeID 5 scans MOIDs 1 to
        // 10000000000, while probeID 20000000000 scans 20000000000 to 29999999999.
        long startID = probeID;
        if ((startID) < 10000000000L) {
            startID = 1L;
        }
        long batchIDEnd = startID + 9999999999L;
        // An object is reported if its PROBEID appears in no Region object's ProbeID, or its
        // SITEID appears in no CustomerInfo CustomerID.
        String query = "Select NAME,SITEID,PROBEID from ManagedObject Where MOID Between ? and ? AND (PROBEID Not In (Select ProbeID from ManagedObject Where Type = 'Region') OR SITEID NOT IN (Select CustomerID from CustomerInfo))";
        ResultSet rs = null;
        try {
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setLong(1, startID);
			ps.setLong(2, batchIDEnd);
			rs = NmsUtil.relapi.executeQuery(ps);
            List wrongIDsList = new ArrayList();
            List probeIDList = new ArrayList();
            while(rs.next()){
                String moName = rs.getString("NAME");
                long siteID = rs.getLong("SITEID");
                long checkProbeID = rs.getLong("PROBEID");
                OpManagerLogger.DISTOUT.log(MessageFormat.format("The MoName {0} has SiteID {1} & ProbeID {2}", new Object[]{moName, siteID, checkProbeID}), 4);
                wrongIDsList.add(moName);
            }
                // Only the key for the side running this code is filled, so a map from one server
                // never holds both name lists.
                int operation = NmsUtil.isProbe ? UPDATE_IN_PROBE : UPDATE_IN_CENTRAL;
                dataMap.put(operation, wrongIDsList);
                probeIDList.add(String.valueOf(probeID));
                dataMap.put(PROBE_ID, probeIDList);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error occurred : ", e);
        }
        finally {
            try {
                if (rs != null)
                    rs.close();
            }catch(Exception e){}
        }
        return dataMap;
    }

    @Override
    public Map compareData(final Map<String, List> centralData, final Map<String, List> probeData) {
        return null;
    }

    @Override
    public boolean performAction(final Map<Integer, List> dataMap) {
        if(dataMap != null && !dataMap.isEmpty()){
            try {
                TopoAPI topoapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                // This call must come before the loop: it removes the PROBE_ID entry, so every
                // remaining value is a list of object names. If that entry is absent, every object
                // is given probe ID -1.
                long probeID = getProbeID(dataMap);
                for (final Map.Entry<Integer, List> entry : dataMap.entrySet()) {
                    int type = entry.getKey();
                    List<String> data = entry.getValue();
                    Iterator itr = data.iterator();
                        while(itr.hasNext()){
                            String name = (String) itr.next();
                            // The site ID is looked up from the same probe ID on each pass, so
                            // every object in the map gets the same pair of IDs.
                            long siteID = OpmeeHandler.getInstance().getCustomerIDForProbe(probeID);
                            ManagedObject mo=null;
                            try{
                            // Each object is checked out under the topology lock timeout. A
                            // failure for one name is logged and the loop moves on to the next
                            // name.
                            mo = topoapi.checkOut(name, DBServer.topodb.getLockTimeout());
                            if(mo != null){
                                mo.setProbeID(probeID);
    						    mo.setSiteID(siteID);
    						    topoapi.updateObject(mo, false, true);
                            }
                            }catch(Exception e){
                                OpManagerLogger.DISTERR.fail("Error while retrieving Object : "+name, e);
                            }
    					}
                    }
				}catch(Exception e){
					
	     	}
        }
        // Returns true even when the map is null or empty, or when an update failed.
        return true;
    }

    /**
     * Reads the first element of the PROBE_ID list as a long and removes that entry from the
     * caller's map. Returns -1 if the key is missing or parsing fails; after a parse failure the
     * entry stays in the map.
     */
    private long getProbeID(final Map<Integer, List> dataMap) {
        long probeID = -1L;
        try {
            if (dataMap.containsKey(PROBE_ID)) {
                final List probeIDList = dataMap.get(PROBE_ID);
                probeID = Long.parseLong((String) probeIDList.get(0));
                dataMap.remove(PROBE_ID);
            }
        }
        catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to identify the ProbeId " + dataMap, e);
        }
        return probeID;
    }

    @Override
    public void addDataInReport(final XSSFWorkbook book, final XSSFSheet sheet, final Map<Integer, List> data) throws Exception {
        // Drops the probe ID entry so that only the wrong ID lists are reported
        this.getProbeID(data);
        final Map<String, Integer> countMap = new LinkedHashMap<String, Integer>();
        // maxCount ends as the length of the longest name list: 3 central and 5 probe names give
        // 5. With no lists it stays -1.
        int maxCount = -1;
        for (final Map.Entry<Integer, List> entry : data.entrySet()) {
            final int type = entry.getKey();
            final List wrongIDs = entry.getValue();
            final int size = wrongIDs.size();
            if (maxCount < size) {
                maxCount = size;
            }
        }
        countMap.put("maxRowsCount", maxCount);
        final XLUtil xlUtil = new XLUtil();
        xlUtil.createSyncTroubleshootXLSFile(book, sheet, WrongIDSyncHandler.REPORT_HEADERS, data, countMap);
    }

    @Override
    public String getModule() {
        return this.module;
    }
}
