/*
 * Collects active alert severities per entity on Central or a Probe, compares the two sets, acts
 * on the differences and writes them into a report sheet. getData maps each entity to a
 * one-element list holding its severity. compareData turns the Central and Probe maps into lists
 * keyed by the operation constants. performAction consumes that result, sending alerts only when
 * running as a Probe and clearing them only when running as Central, and addDataInReport writes
 * the same result as spreadsheet rows.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.util.DataSyncHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AlertSyncHandler implements SyncHandler {

    /**
     * Position of the severity inside each entity's detail list, written by getData and read back
     * by compareData.
     */
    private static final int ALERT_SEVERITY = 0;
    /**
     * Keys of the map returned by compareData and read by performAction; the report headers follow
     * the same order.
     */
    public static final int DELETE_ALERT_IN_CENTRAL = 0;
    public static final int SEND_ALERT_TO_CENTRAL = 1;
    private static final String REPORT_HEADERS[] = {"Alerts missing in Probe","Alerts missing in Central"};
    public final String module  = "Alerts";


    public String getModule(){
        return module;
    }

    /**
     * On Central the query is narrowed to the given probe; on a Probe the argument is unused and
     * all local alerts are read. A failed query is logged and whatever was collected is returned,
     * so the map may be partial or empty.
     */
    public Map getData(long probeID){
        Map alertMap = new HashMap();
        // Rows with Severity 5 and the SelfMonitoring and LogicalGroup categories are left out.
        String query = "Select Entity , Severity from Alert inner join ManagedObject MO on Alert.source = MO.Name where Severity !=5 AND Category Not In ('SelfMonitoring','LogicalGroup')";
        if(NmsUtil.isOPMCentral){
            query += " and MO.ProbeID = ?";
        }
        ResultSet rs = null;
        try{
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            if(NmsUtil.isOPMCentral){
                ps.setLong(1,probeID);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            while(rs.next()){
            	 List alertList=new ArrayList();
         	     int severity = rs.getInt("Severity");
                 alertList.add(ALERT_SEVERITY,severity);
                 // If one entity appears in several rows, the last row read wins.
                 alertMap.put(rs.getString("Entity"),alertList);
            }
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Error occurred : ",e);
        }
        finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            } catch(Exception e) {
                
            }
        }
        return alertMap;
    }

    /**
     * Entities only on Central go to the delete list. Entities only on the Probe go to the send
     * list, and so do shared entities whose severities differ. Example: probe {A:2, B:3} and
     * central {B:4, C:1} give delete [C] and send [A, B].
     */
    public Map compareData(Map<String,List> centralData,Map<String,List> probeData){
        List<String> probeAlerts = new ArrayList(probeData.keySet());
		List<String> centralAlerts = new ArrayList(centralData.keySet());
        
        for(Map.Entry<String, List> entry : probeData.entrySet()) {
            String entity = entry.getKey();
            if (centralData.containsKey(entity)) {
                centralAlerts.remove(entity);
                probeAlerts.remove(entity);
                List probeAlertDetails = probeData.get(entity);
                List centralAlertDetails = centralData.get(entity);
                int probeAlertStatus = (Integer)probeAlertDetails.get(ALERT_SEVERITY);
                int centralAlertStatus = (Integer)centralAlertDetails.get(ALERT_SEVERITY);
                    if(probeAlertStatus != centralAlertStatus)
                        probeAlerts.add(entity);
                }
            }	
        Map syncData = new HashMap();
        syncData.put(DELETE_ALERT_IN_CENTRAL,centralAlerts);
        syncData.put(SEND_ALERT_TO_CENTRAL,probeAlerts);
        
        return syncData;
    }

	/**
	 * Each list is handled only on the matching side, so the same map can be passed on both Probe
	 * and Central. Any exception ends the remaining work unreported, and true is returned in every
	 * case.
	 */
	public boolean performAction(Map<Integer, List> dataMap) {
        try {
            if(dataMap == null || dataMap.isEmpty()) {
                return true;
            }
            for(Map.Entry<Integer, List> entry : dataMap.entrySet()) {
                int operation = entry.getKey();
                List<String> data = entry.getValue();
                if(operation == SEND_ALERT_TO_CENTRAL && NmsUtil.isProbe) {
                    for(String entity:data){
                        if(!DataSyncHandler.getInstance().sendAlertToCentral(entity))
                        	OpManagerLogger.DISTOUT.log(MessageFormat.format("Alert {0} that are pushed to Central",entity),1);
                    }
                } else if(operation == DELETE_ALERT_IN_CENTRAL && NmsUtil.isCentral) {
                    for(String entity : data){
                        try{
                            // A failure on one entity is skipped so the rest are still cleared.
                            EventMgr.getFaultMgr().clearAlert(entity, "System");
                        }   catch(Exception e){
                            continue;
                        }
                    }
                }
            }
        } catch(Exception e) {
        
        }
            return true;
    }

    /**
     * maxRowsCount is the size of the longest list, for example 7 for lists of 3 and 7, or -1 when
     * the map is empty.
     */
    public void addDataInReport(XSSFWorkbook book,XSSFSheet sheet, Map<Integer, List> data ) throws Exception{
        Map<String,Integer> countMap = new LinkedHashMap<String,Integer>();
        int maxCount = -1;
        for(Map.Entry<Integer, List> entry : data.entrySet()) {
            int operation = entry.getKey();
            int size = entry.getValue().size();
            if(maxCount < size) {
            maxCount = size;
            }
        }
        countMap.put("maxRowsCount",maxCount);
        XLUtil xlUtil = new XLUtil();
        xlUtil.createSyncTroubleshootXLSFile(book,sheet, REPORT_HEADERS, data,countMap);  
    }
}
