/*
 * Compares network interfaces between a probe and the central server and repairs the differences.
 * getData reads a two-element list of status and parent node for each interface name, limited to
 * one probe's objects when it runs on the central server. compareData takes both maps and sorts
 * names into three lists keyed by the operation constants: delete in central, send to central, and
 * status mismatch. performAction carries out each list only on the server type it applies to, and
 * addDataInReport writes the same lists to a spreadsheet. Static device lists, set beforehand,
 * narrow which probe-only interfaces are sent.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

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

public class InterfaceSyncHandler implements SyncHandler {

    // keys
    private static final int INTERFACE_STATUS = 0;
    /**
     * Positions inside each per-interface value list that getData builds and compareData reads.
     */
    private static final int PARENTNODE = 1;


    /*
     * Operation types in interface sync
     */
    /**
     * interface to be deleted in Central
     */
    public static final int DELETE_INTERFACE_IN_CENTRAL = 0;

    /**
     * interface to be sent to Central
     */
    public static final int SEND_INTERFACE_TO_CENTRAL = 1;

    /**
     * interface status update  
     */
    public static final int PERFORM_INTERFACE_STATUS_UPDATE = 2;

    // Report headers...
    private static final String[] REPORT_HEADERS = new String[] {"Interfaces missing in Probe", "Interfaces missing in Central", "Interfaces mismatched"};

    /**
     * List of Central's devices
     */
    private static List centralDevices = new ArrayList();

    /**
     * List of Probe's devices
     */
    private static List probeDevices = new ArrayList();

    public final String module = "Interfaces";
    @Override
    public String getModule() {
        return module;
    }

    /**
     * Both device lists are static and shared by every instance. Set them before compareData,
     * which checks parent nodes against them; otherwise the empty initial lists are used.
     */
    public static void setCentralDevices(List centralDeviceList) {
        centralDevices = centralDeviceList;
    }

    public static void setProbeDevices(List probeDeviceList) { 
        probeDevices = probeDeviceList;
    }

    @Override
    public Map getData(long probeID) {
        Map interfaceMap = new HashMap();
        // Joins interfaces to their managed object and IP address rows to get status and parent
        // node. Because the map is keyed by NAME, each interface ends up with one entry, and if a
        // name repeats, the last row read wins.
        String query = "select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME,  ManagedObject.STATUS, IpAddress.PARENTNODE from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME left join OpManagerObject oo on IpAddress.PARENTNODE=oo.NAME";
        // On the central server the query is limited to one probe's interfaces by the bound probe
        // ID; elsewhere probeID is not used.
        if (NmsUtil.isOPMCentral) {
            query = query+" Where ManagedObject.PROBEID = ?";
        }
        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            if (NmsUtil.isOPMCentral) {
                ps.setLong(1, probeID);
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                List interfaceList = new ArrayList();
                // The indexed adds must follow key order 0 then 1, because adding at index 1 into
                // an empty list would throw.
                interfaceList.add(INTERFACE_STATUS, rs.getInt("STATUS"));
                interfaceList.add(PARENTNODE, rs.getString("PARENTNODE"));
                interfaceMap.put(rs.getString("NAME"), interfaceList);
            }
        }
        catch (Exception ex) {
            // A failed query is logged and the rows read so far are returned, which may be an
            // empty map.
            OpManagerLogger.DISTERR.fail("Error occurred : ", ex);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception exception) {}
        }
        return interfaceMap;
    }

    @Override
    public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {


        // Both lists start with every name on their side, and names found on both sides are
        // removed, so what remains is one-sided. Example: probe {A:[1,n1], B:[2,n2]} and central
        // {A:[3,n1], C:[1,n3]} give delete [C], send [B] and mismatch [A], since A's statuses 1
        // and 3 differ.
        List probeInterfaces = new ArrayList(probeData.keySet());
        List centralInterfaces = new ArrayList(centralData.keySet());
        List mismatchInterfaces = new ArrayList();


        for (Map.Entry<String, List> entry : probeData.entrySet()) 
        {
            String interfaceName = entry.getKey();

            /*
             * interface is present in both probe and central and verify the status
             */ 
            if( centralData.containsKey(interfaceName)){

                centralInterfaces.remove(interfaceName);
                probeInterfaces.remove(interfaceName);

                List probeInterfaceDetails = probeData.get(interfaceName);
                List centralInterfaceDetails = centralData.get(interfaceName);
                // Statuses are unboxed from the Integer stored by getData; a list without its
                // status entry would throw here.
                int probeInterfaceStatus = (int) probeInterfaceDetails.get(INTERFACE_STATUS);
                int centralInterfaceStatus = (int) centralInterfaceDetails.get(INTERFACE_STATUS);

                if(probeInterfaceStatus != centralInterfaceStatus)
                {
                    mismatchInterfaces.add(interfaceName);
                }
            }
            else if( probeData.containsKey(interfaceName) && !centralData.containsKey(interfaceName)){
                List probeInterfaceDetails = probeData.get(interfaceName);
                String parentNode = (String) probeInterfaceDetails.get(PARENTNODE);
                if ( probeDevices.contains(parentNode) ) {
                    probeInterfaces.remove(interfaceName);
                }
            }
            else if( !probeData.containsKey(interfaceName) && centralData.containsKey(interfaceName))
            {
                List centralInterfacesDetails = centralData.get(interfaceName);
                String parentNode = (String) centralInterfacesDetails.get(PARENTNODE);
                if( centralDevices.contains(parentNode)) {
                    centralInterfaces.remove(interfaceName);            
                }
            }
        }

        // The result maps each operation constant to its list of interface names, the shape that
        // performAction and addDataInReport expect.
        Map syncData = new HashMap();


        syncData.put(DELETE_INTERFACE_IN_CENTRAL, centralInterfaces);
        syncData.put(SEND_INTERFACE_TO_CENTRAL, probeInterfaces);
        syncData.put(PERFORM_INTERFACE_STATUS_UPDATE, mismatchInterfaces);
        return syncData;
    }

    /**
     * Runs each list on the server type it belongs to: sends and status resets happen on a probe,
     * and deletions happen on the central server; any other combination is skipped. An exception
     * ends the loop without logging, and the method returns true regardless.
     */
    @Override
    public boolean performAction(Map<Integer, List> dataMap) 
    {

        try {
            if (dataMap != null && !dataMap.isEmpty()) {
                for (Map.Entry<Integer, List> entry : dataMap.entrySet()) 
                {
                    int operation = entry.getKey();
                    List<String> data = entry.getValue();
                    if(operation == SEND_INTERFACE_TO_CENTRAL && NmsUtil.isProbe)
                    {
                        OpManagerLogger.DISTOUT.log(MessageFormat.format("Interfaces {0} that are pushed to Central",data ),1);
                        EEDataSyncUtil.getInstance().sendInterfaces(data);
                    }
                    else if(operation == DELETE_INTERFACE_IN_CENTRAL && NmsUtil.isCentral)
                    {
                        for(String interfaceName : data)
                        {
                            EEDataSyncUtil.getInstance().deleteInterface(interfaceName);            
                        }
                    }
                    else if(operation== PERFORM_INTERFACE_STATUS_UPDATE && NmsUtil.isProbe)
                    {
                        // Each mismatched interface is first set unmanaged; only when that call
                        // returns 1 is it set managed again.
                        for(String device : data)
                        {
                            /*
                             * Perform reset to update the status of interface in Central
                             */
                            if( APIUtil.getInstance().setManaged("", device, "Interface", false) == 1)
                            {
                                APIUtil.getInstance().setManaged("", device, "Interface", true);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) 
        {
        }
        return true;
    }


    /**
     * maxRowsCount is the size of the longest list, for example sizes 2, 5 and 0 give 5, or -1
     * when data is empty. It is passed to XLUtil together with REPORT_HEADERS, whose order matches
     * operation keys 0, 1 and 2.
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
