/*
 * Reconciles the device list between Central and a Probe by name and status, then acts on and
 * reports the differences. getData maps each device name to a one-element list holding its status.
 * compareData splits the two maps into devices only on Central, devices only on the Probe and
 * devices whose status differs, and passes the first two lists to InterfaceSyncHandler through
 * static setters. performAction handles each list only on the side it applies to, and
 * addDataInReport writes the lists into a sheet.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.util.DataSyncHandler;
import com.me.opstor.utils.SANUtil;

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

public class DeviceSyncHandler implements SyncHandler {

    /**
     * Index of the status inside each device's detail list.
     */
    private static final int DEVICE_STATUS = 0;
    public static final int DELETE_DEVICE_IN_CENTRAL = 0;
    public static final int SEND_DEVICE_TO_CENTRAL = 1;
    /**
     * Key for devices present on both sides with differing status; acted on only on the Probe.
     */
    public static final int PERFORM_DEVICE_STATUS_UPDATE = 2;
    private static final String REPORT_HEADERS[] = {"Devices missing in Probe","Devices missing in Central","Devices mismatched"};
    public final String module  = "Devices";

    public String getModule(){
        return module;
    }

    /**
     * Joins OpManagerObject with ManagedObject by name. On Central only rows of the given probe
     * are read; on a Probe the argument is unused. A failed query is logged and the partly filled
     * or empty map is returned.
     */
    public Map getData(long probeID){
        Map deviceMap = new HashMap();
        String query = "SELECT  ManagedObject.NAME as NAME, ManagedObject.MOID as MOID , ManagedObject.STATUS as STATUS from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME";
        if(NmsUtil.isOPMCentral)
            query += " Where ManagedObject.PROBEID = ?";
        ResultSet rs = null;
        try{
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            if(NmsUtil.isOPMCentral)
                ps.setLong(1,probeID);
            rs = NmsUtil.relapi.executeQuery(ps);
            while(rs.next()){
            	 List deviceList=new ArrayList();
          	     int devicestatus = rs.getInt("STATUS");
                 deviceList.add(DEVICE_STATUS,devicestatus);
                 deviceMap.put(rs.getString("NAME"),deviceList);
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
        return deviceMap;
    }

    /**
     * Example: probe {A:1, B:2} and central {B:5, C:1} give delete [C], send [A] and mismatch [B].
     * Unlike alerts, a status mismatch puts the device in its own list instead of resending it.
     */
    public Map compareData(Map<String,List> centralData,Map<String,List> probeData){    
        List<String> centralDevices = new ArrayList(centralData.keySet());
        List<String> probeDevices = new ArrayList(probeData.keySet());
        List<String> mismatchDevices = new ArrayList();
        for(Map.Entry<String, List> entry : probeData.entrySet()) {
            String deviceName = entry.getKey();
            if (centralData.containsKey(deviceName)) {
                centralDevices.remove(deviceName);
                probeDevices.remove(deviceName);
                List probeDeviceDetails = probeData.get(deviceName);
                List centralDeviceDetails = centralData.get(deviceName);
                int probeDeviceStatus = (Integer)probeDeviceDetails.get(DEVICE_STATUS);
                int centralDeviceStatus = (Integer)centralDeviceDetails.get(DEVICE_STATUS);
                if(probeDeviceStatus != centralDeviceStatus){
                    mismatchDevices.add(deviceName);
                }
            }
        }
        Map syncData = new HashMap();
        syncData.put(DELETE_DEVICE_IN_CENTRAL,centralDevices);
        syncData.put(SEND_DEVICE_TO_CENTRAL,probeDevices);
        syncData.put(PERFORM_DEVICE_STATUS_UPDATE,mismatchDevices);
        // These static setters share this run's lists with InterfaceSyncHandler. EEDataSyncHandler
        // registers this handler before that one in an ordered map, so the lists are set before
        // the interface handler is processed in the same pass.
        InterfaceSyncHandler.setCentralDevices(centralDevices);
        InterfaceSyncHandler.setProbeDevices(probeDevices);
        return syncData;
    }

	/**
	 * Returns true in every case; an exception anywhere ends the remaining operations without
	 * being reported.
	 */
	public boolean performAction(Map<Integer, List> dataMap){
        try {
            if(dataMap == null || dataMap.isEmpty()) {
                return true;
            }
            for(Map.Entry<Integer, List> entry : dataMap.entrySet()) {
            	int operation = entry.getKey();
	            List<String> data = entry.getValue();
	            if(operation == SEND_DEVICE_TO_CENTRAL && NmsUtil.isProbe) {
	                for(String device : data){
	                    OpManagerLogger.DISTOUT.log(MessageFormat.format(("Device  {0} is being send to Central"),device),1);
	                    // A failed push is only logged, and the loop goes on with the next device.
	                    if(!DataSyncHandler.getInstance().syncDevicesFromProbetoCentral(device)){
	                    	OpManagerLogger.DISTOUT.log(MessageFormat.format(("Device = {0} sync failed"),device),1);
	                    }
	                }
	            } else if(operation == DELETE_DEVICE_IN_CENTRAL && NmsUtil.isCentral) {
	            	// Storage devices are found by their lowercased category in
	            	// SANUtil.storageTypes and removed from the list in place through the
	            	// iterator, so the caller's list shrinks as well. Names with no managed object
	            	// stay in the list.
	            	Iterator i = data.iterator(); 
	                while (i.hasNext())
	                {
	                	String name = (String)i.next();
	                	OpManagerObject obj = APIUtil.getInstance().getMO(name);
	                	if(obj != null){
			     			String category = obj.getCategory().toLowerCase();
			     			if(SANUtil.storageTypes.contains(category)) {
			     				OpManagerLogger.DISTOUT.log(MessageFormat.format ( ("Device {0} is a Storage Device so delete Device skipped "),name),1);
                                i.remove();
			     			}	
	                	}
	                }
	                // Virtual devices are also taken out before all remaining names are deleted in
	                // a single call.
	                List<String> virtualDevices = MODBUtil.getInstance().getVirtualDeviceNames(data);
                    data.removeAll(virtualDevices);
                    OpManagerLogger.DISTOUT.log(MessageFormat.format(("Devices {0} are virtual Devices so delete Device skipped "),virtualDevices),1);
                    OpManagerLogger.DISTOUT.log(MessageFormat.format(("Devices {0} that are need to be deleted in Central"),data),1);
                    String[] deviceList = data.toArray(new String[data.size()]);
                    new DeleteDevices().delete(deviceList);
	            } else if(operation == PERFORM_DEVICE_STATUS_UPDATE && NmsUtil.isProbe) {
	                for(String device : data){
	                    // When setting the device with false returns 1, it is set again at once
	                    // with true.
	                    if(APIUtil.getInstance().setManaged("",device,"Device", false) == 1){
	                        APIUtil.getInstance().setManaged("",device,"Device", true);
	                    }
	                }
	            }
            }
        } catch(Exception e) {
        
        }
            return true;
    }

    /**
     * maxRowsCount is the longest list's size, or -1 for an empty map. The three headers line up
     * with operation keys 0, 1 and 2.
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
