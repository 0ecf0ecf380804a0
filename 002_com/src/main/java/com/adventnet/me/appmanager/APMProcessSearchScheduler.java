/*
 * Scans Windows devices for running processes over WMI, matches them against supported
 * applications, and stores each device/application pair in the APMSupportedApplications table.
 * getInstance builds one instance, and its constructor queues the first run 15 minutes later on a
 * named scheduler thread. Each run asks the database for Microsoft-vendor nodes not yet recorded,
 * then polls them one at a time with pauses. It then inserts rows for the devices that have
 * matches. exisitingDevicesList is shared by both helper methods: it is loaded from the database
 * when empty and grows as devices are recorded. Runs repeat every 24 hours only while App Manager
 * is not installed and APM application search is allowed.
 */
package com.adventnet.me.appmanager;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class APMProcessSearchScheduler implements Runnable {

    /**
     * Created lazily by the synchronized getInstance, so only one instance queues runs on the
     * scheduler.
     */
    private static APMProcessSearchScheduler apmSchd = null;

    /**
     * 24 * 60 * 60 * 1000 ms, added to the run's start time to choose the next run.
     */
    private long interval = 86400000; //24hrs
    Scheduler scheduler = null;
    /**
     * Names of devices already recorded as having supported applications. getAllWindowsDevices
     * uses it to exclude them from the query and to stop scanning. addAPMSupportedApplications
     * appends to it so a device is inserted at most once per instance.
     */
    private List<String> exisitingDevicesList = new ArrayList<String>();
    private List apmSupportedDeviceList = new ArrayList();

    /**
     * Building an instance queues a run at once, so repeated construction would queue repeated
     * runs; getInstance limits this to one.
     */
    public APMProcessSearchScheduler() {
        initialize();
    }

    public static synchronized APMProcessSearchScheduler getInstance() {
        if (apmSchd == null) {
            apmSchd = new APMProcessSearchScheduler();
        }
        return apmSchd;
    }

    private void initialize() {
        String threadName = "apm_scheduler_thread";
        // Reuses a scheduler already registered under this name, and creates and starts one only
        // if none exists.
        scheduler = Scheduler.getScheduler(threadName);
        if(scheduler == null){
            scheduler = Scheduler.createScheduler(threadName, 1);
            scheduler.start();
        }
        // 1000 * 60 * 15 = 900000 ms, so the first scan starts 15 minutes after construction.
        scheduler.scheduleTask(this, System.currentTimeMillis() + (1000 * 60 * 15));
        OpManagerLogger.printLog(1, "[APMProcessSearchScheduler] is added to the scheduler");
    }

    @Override
    public void run() {
        List<String> allWindowsDevicesList = null;
        int devCount = 0;
        try {
            allWindowsDevicesList = getAllWindowsDevices();
            // A null list means 100 or more devices are already recorded; the run ends here
            // without polling or rescheduling, so scanning stops for good.
            if(allWindowsDevicesList == null)
                return;
            OpManagerLogger.printLog(1, "[APMProcessSearchScheduler] is started ::");
            // Taken before polling, so the 24-hour gap is measured from the start of this run, not
            // from its end.
            long nextScheduleTime = System.currentTimeMillis() + interval;
            HashMap<String, List> apmSupportedDevices = new HashMap<String, List>();
            try {
                for (String devName : allWindowsDevicesList) {
                    HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(devName);
                    if (hrd != null) {
                        ArrayList varColumns = new ArrayList();
                        varColumns.add("ProcessId");
                        varColumns.add("Name");
                        varColumns.add("ExecutablePath");
                        varColumns.add("CommandLine");
                        String className = "Win32_Process";
                        String nameOfTheMO = APIUtil.getInstance().getPollUsing(devName);
                        // devCount grows only after a successful WMI fetch. Every 100 fetched
                        // devices add an extra 30 s pause on top of the 10 s pause each device
                        // already gets.
                        if(devCount == 100){  //wait for 30s if 100 devices are over
                            Thread.sleep(30000);
                            devCount = 0;
                        }
                        try {
                            // Reads the ProcessId, Name, ExecutablePath and CommandLine columns of
                            // Win32_Process, using the poll setting returned for the device. The
                            // table rows are then handed to ADMProcessSearch for matching.
                            Vector processList = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(nameOfTheMO, hrd,null, className, varColumns, null)).getDataVector();
                            List<String> apmList = ADMProcessSearch.searchProcessOutput(processList);
                            OpManagerLogger.printLog(1, "[APMProcessSearchScheduler] Supported applications list ::"+ apmList);
                            // Only devices with at least one matched application are kept for
                            // insertion.
                            if(!apmList.isEmpty())
                                apmSupportedDevices.put(devName, apmList);
                            devCount++;
                            Thread.sleep(10000);  //pausing 10s after every devices polled
                        } catch (WMIDataException wmiex) {
                            OpManagerLogger.printErr(4, "[APMProcessSearchScheduler Exception] :: WMIDataException while getting supported applications details", wmiex);
                        } catch (Exception ex) {
                            OpManagerLogger.printErr(4, "[APMProcessSearchScheduler Exception] :: Exception while getting supported applications details", ex);
                        }
                    }
                }
                // All inserts happen once, after the loop. Any exception that reaches the outer
                // catch, such as an interrupted sleep, drops every match found in this run.
                addAPMSupportedApplications(apmSupportedDevices);
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "[APMProcessSearchScheduler Exception] :: Exception during the scheduler process", ex);
            }
            // The run is requeued only when App Manager is absent and the search setting allows
            // it. Otherwise this run is the last.
            if (!AppManagerAuthUtil.isAppManagerInstalled()) {
                boolean isAPMAppSearchAllowed = OpManagerServerUtil.checkIfAPMAppSearchAllowed();
                if (isAPMAppSearchAllowed) {
                    scheduler.scheduleTask(this, nextScheduleTime);
                }
            }
            // The count covers devices with matches found in this run, including ones that were
            // already recorded.
            OpManagerLogger.printLog(1, "[APMProcessSearchScheduler] is finished for :: "+apmSupportedDevices.size()+" devices.");
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[APMProcessSearchScheduler Exception] :: Exception while starting APMProcessSearchScheduler", ex );
        }
    }

    /**
     * Gets all the particular vendor windows device.
     */
    private List getAllWindowsDevices() {
        // Builds a query for ManagedObject names that join OpManagerObject and Node and whose
        // vendor ID belongs to the vendor named Microsoft. When known devices exist, it appends a
        // NOT IN clause with one placeholder per name. For example, three names give " where
        // ManagedObject.NAME not in ( ?,?,?)".
        String[] devList =null;
        List<String> toReturn = new ArrayList<String>();
        StringBuilder query = new StringBuilder("select ManagedObject.NAME from ManagedObject inner join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID inner join Node on Node.NAME=ManagedObject.NAME and OpManagerObject.VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft')");
        StringBuilder subQuery = new StringBuilder(" where ManagedObject.NAME not in ( ");
        // Reloads the recorded devices from the database whenever the in-memory list is null or
        // empty.
        if(exisitingDevicesList==null || exisitingDevicesList.isEmpty()){
            exisitingDevicesList = APIDBUtil.getInstance().getDevicesList(apmSupportedDeviceList);
        }
        if(exisitingDevicesList.size()>=100)
            return null;
        if(exisitingDevicesList!=null && !exisitingDevicesList.isEmpty()){
            devList = exisitingDevicesList.toArray(new String[exisitingDevicesList.size()]);
            for(int i=0;i<devList.length;i++){
               if(i==0)
                subQuery.append("?");
               else
                subQuery.append(",?");
            }
            subQuery.append(")");
            query = query.append(subQuery);
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            if(devList!=null){
            for(int i=0;i<devList.length;i++){
            // JDBC parameters are 1-based, so name i goes to placeholder i+1, matching the order
            // the placeholders were appended.
            ps.setString(i+1, devList[i]);
            }
            }
            OpManagerLogger.printLog(4, "[APMProcessSearchScheduler] :: getAllWindowsDevices query ::" + query.toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                String deviceName = rs.getString(1);
                toReturn.add(deviceName);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[APMProcessSearchScheduler Exception] :: Exception while getting Windows Devices List", ex);
        } finally {
            try {
                if(rs != null){
                rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(4, "[APMProcessSearchScheduler Exception] :: Exception while closing resultset and PreparedStatement", ex);
            }
        }
        // On a query failure, this returns the names read so far, possibly an empty list and never
        // null. The run then polls nothing and still reschedules.
        return toReturn;
    }

    /**
     * Adds the list of devices which has application under APM supported list
     */
    private void addAPMSupportedApplications(HashMap<String, List> apmMap) {
        // Adds one row per device/application pair in a single batch. Devices already in
        // exisitingDevicesList are skipped. A device is appended to that list before the database
        // write, so it counts as recorded in memory even if DataAccess.add then throws.
        try {
            DataObject apmDo = new WritableDataObject();
            for (String deviceName : apmMap.keySet()) {
                if (!exisitingDevicesList.contains(deviceName)) {
                    List<String> apmList = apmMap.get(deviceName);
                    for (String appName : apmList) {
                        Row row = new Row("APMSupportedApplications");
                        row.set("DeviceName", deviceName);
                        row.set("ApplicationName", appName);
                        apmDo.addRow(row);
                    }
                    exisitingDevicesList.add(deviceName);
                }
            }
            // The database is called only when at least one row was built.
            if (apmDo != null && !apmDo.isEmpty()) {
                DataAccess.add(apmDo);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(4, "[APMProcessSearchScheduler Exception] :: Exception Occurred while adding entries in APMSupportedApplications table", ex);
        }
    }
}
