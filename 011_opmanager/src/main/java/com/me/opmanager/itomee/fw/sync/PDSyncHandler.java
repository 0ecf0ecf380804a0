/*
 * Compares polled-data entries between a probe and the central server and repairs the differences.
 * getData keys each entry by its name, agent and OID joined with tabs. It excludes several polling
 * protocols and, on the central server, the entries of other probes. compareData removes keys
 * present on both sides and returns the rest as two lists: entries to delete in central and
 * entries to send to central. performAction applies each list through the poll API on the server
 * type it belongs to, and addDataInReport writes the lists to a spreadsheet sheet.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.util.DataSyncHandler;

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

public class PDSyncHandler implements SyncHandler {

    // keys
    private static final int PD_NAME = 0;
    /**
     * Positions in each per-entry value list; the entries must be added in this index order.
     */
    private static final int PD_AGENT = 1;
    private static final int PD_OID = 2;
    private static final int PD_POLLID = 3;

    /**
     * PD's to be deleted in Central
     */
    public static final int DELETE_PD_IN_CENTRAL = 0;

    /**
     * PD's to be sent to Central
     */
    public static final int SEND_PD_TO_CENTRAL = 1;

    // Report headers...
    private static final String[] REPORT_HEADERS = new String[] {"PD missing in Probe", "PD missing in Central"};

    public final String module = "Polled Data";

    @Override
    public String getModule() {
        return module;
    }
    @Override
    public Map getData(long probeID) {

        Map polleddataMap = new HashMap();
        // Entries whose protocol is in the excluded set are left out on both sides, so they never
        // appear as differences.
        String query = "Select Polleddata.Name,Polleddata.agent,Polleddata.oid,Polleddata.ID from Polleddata inner Join ManagedObject on Polleddata.ParentObj = ManagedObject.Name Where PROTOCOL Not In ('SM_POLL','EE_SM_POLL','PROBE_SPOLL','FOSSM_POLL')";

        if(NmsUtil.isOPMCentral)
        {
            // On the central server only the chosen probe's entries are read, with probeID bound
            // as the single parameter.
            query = query + "and ManagedObject.PROBEID = ?";
        }

        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);

            if(NmsUtil.isOPMCentral){
                ps.setLong(1, probeID);
            }
            rs = NmsUtil.relapi.executeQuery(ps);

            while (rs.next()) 
            {
                List polleddataList = new ArrayList();
                String pdName= rs.getString("NAME");
                String pdAgent = rs.getString("AGENT");
                String pdOID = rs.getString("OID");


                polleddataList.add(PD_NAME,pdName);
                polleddataList.add(PD_AGENT,pdAgent);
                polleddataList.add(PD_OID,pdOID);
                polleddataList.add(PD_POLLID,rs.getLong("ID"));

                // Name, agent and OID together form the comparison key; for example, name a, agent
                // b and OID c give the key "a\tb\tc". Rows that share all three values collapse
                // into one map entry.
                String pdKey = pdName+"\t"+pdAgent+"\t"+pdOID;
                polleddataMap.put(pdKey, polleddataList);
            }


        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Error occurred : ", ex);

        }finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
        }
        return polleddataMap;
    }

    @Override
    public Map compareData(Map<String, List> centralData,Map<String, List> probeData){

        // Both key lists start complete and lose every key found on both sides. Example: probe
        // keys {k1, k2} and central keys {k1, k3} give delete [k3] and send [k2].
        List probePolleddata = new ArrayList(probeData.keySet());
        List centralPolleddata = new ArrayList(centralData.keySet());

        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata list of Probe {0} ", probePolleddata),1);
        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata list of Central {0} ", centralPolleddata),1);


        //compare on the key . So iterating probe map
        for (Map.Entry<String, List> entry : probeData.entrySet()) 
        {
            String pollKey = entry.getKey();
            if( centralData.containsKey(pollKey)){
                centralPolleddata.remove(pollKey);
                probePolleddata.remove(pollKey);
            }
        }


        Map syncData = new HashMap();

        syncData.put(DELETE_PD_IN_CENTRAL, centralPolleddata);
        syncData.put(SEND_PD_TO_CENTRAL, probePolleddata);
        return syncData;    
    }

    /**
     * Sending runs only on a probe and deletion only on the central server. Each key is resolved
     * to its PolledData through the poll API before it is synced or removed. Any exception stops
     * the remaining work without logging, and the method still returns true.
     */
    @Override
    public boolean performAction(Map<Integer, List> dataMap) 
    {
        try {
            if (dataMap != null && !dataMap.isEmpty()) {
                PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                for (Map.Entry<Integer, List> entry : dataMap.entrySet()) {
                    int operation = entry.getKey();
                    List<String> data = entry.getValue();

                    PolledData pd;
                    if(operation == SEND_PD_TO_CENTRAL && NmsUtil.isProbe){
                        Iterator itr = data.iterator();
                        while(itr.hasNext())
                        {
                            String pollKey = (String) itr.next();
                            pd  = pollAPI.getPolledData(pollKey);
                            DataSyncHandler.getInstance().syncPolledDatas(pd);
                        }

                        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be send to Central",data ),1);
                    }
                    else if(operation == DELETE_PD_IN_CENTRAL && NmsUtil.isCentral){
                        Iterator itr = data.iterator();
                        while(itr.hasNext())
                        {
                            String pollKey = (String) itr.next();
                            pd  = pollAPI.getPolledData(pollKey);
                            pollAPI.removePoll(pd,true);
                        }
                        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be deleted in Central",data ), 1);
                    }
                }
            }
        } catch (Exception ex) 
        {
        }
        return true;
    }

    /**
     * maxRowsCount is the size of the longest list, or -1 when data is empty, and REPORT_HEADERS
     * follows operation keys 0 and 1 in order.
     */
    @Override
    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer,List> data) throws Exception {
        Map countMap = new LinkedHashMap();
        int maxCount = -1;
        for (Map.Entry<Integer,List> entry : data.entrySet()) {
            int operation = entry.getKey();
            int size = entry.getValue().size();
            if(maxCount < size)
                maxCount = size;
        }
        countMap.put("maxRowsCount", maxCount);
        XLUtil xlUtil = new XLUtil();
        xlUtil.createSyncTroubleshootXLSFile(book, sheet, REPORT_HEADERS, data, countMap);
    }

}
