package com.adventnet.me.opmanager.server.process;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceUtil;
import com.adventnet.me.opmanager.server.util.HostDetail;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Host facts the process monitors need: the total memory and processor count of a Windows host
 * (through WMI) and command outputs of other hosts (through the OS type's protocol class).
 */
public class ProcessMonitorUtil {

    private static ProcessMonitorUtil procUtil = null;

    private ProcessMonitorUtil() {
    }

    public static synchronized ProcessMonitorUtil getInstance() {
        if (procUtil == null) {
            procUtil = new ProcessMonitorUtil();
        }
        return procUtil;
    }

    /**
     * Runs one command on the host described by hrProps; the result holds the command's
     * ProcessOutput under the command.
     */
    public Hashtable getOutputHashtable(String cmd, String osType, Properties hrProps) {
        Hashtable cmdVsOutputVec = new Hashtable();
        if (cmd == null) {
            return cmdVsOutputVec;
        }
        cmdVsOutputVec.put(cmd, new Vector());
        HostResourceUtil hrUtil = HostResourceUtil.getInstance();
        PerformDataCollectionIfc pdcifc = hrUtil.getProtocolClass(osType);
        if (pdcifc == null) {
            return new Hashtable();
        }
        String initCmd = hrUtil.getInitialCommand(osType);
        if (initCmd != null) {
            hrProps.setProperty("initialCommand", initCmd);
        }
        Hashtable outputs = pdcifc.doAndGetResult(hrProps, cmdVsOutputVec);
        return outputs == null ? new Hashtable() : outputs;
    }

    private Vector getWMIRow(String machineName, HRDetails hrd, String className, String column, boolean checkLocalHost) throws Exception {
        ArrayList columns = new ArrayList();
        columns.add(column);
        Vector rows = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(WMIDataFetcherUtil.getDataFetcherProps(machineName, hrd, null, className, columns, null, checkLocalHost)).getDataVector();
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return (Vector) rows.get(0);
    }

    /**
     * Total physical memory of the host in KB (Win32_ComputerSystem reports bytes); 0 when it
     * cannot be read.
     */
    public int getTotalMemory(String machineName, String ipAddress, HRDetails hrd, boolean checkLocalHost) {
        try {
            Vector row = getWMIRow(machineName, hrd, "Win32_ComputerSystem", "TotalPhysicalMemory", checkLocalHost);
            if (row != null && row.get(0) != null) {
                return (int) (Long.parseLong(row.get(0).toString().trim()) / 1024);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "Unable to get the total memory of " + machineName + " (" + ipAddress + ")", e);
        }
        return 0;
    }

    /**
     * Number of logical processors of the host; 1 when it cannot be read, so that a CPU
     * percentage is not divided by zero.
     */
    public int getProcessorCount(String machineName, String ipAddress, HRDetails hrd, boolean checkLocalHost) {
        try {
            Vector row = getWMIRow(machineName, hrd, "Win32_ComputerSystem", "NumberOfLogicalProcessors", checkLocalHost);
            if (row != null && row.get(0) != null) {
                int count = Integer.parseInt(row.get(0).toString().trim());
                if (count > 0) {
                    return count;
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "Unable to get the processor count of " + machineName + " (" + ipAddress + ")", e);
        }
        return 1;
    }

    /**
     * Number of logical processors of the host that the data-collection properties name (agentName,
     * ipAddress and the credentials of HRDetails).
     */
    public int getProcessorCount(Properties hostProps) {
        HRDetails hrd = new HRDetails();
        hrd.setProperties(hostProps);
        return getProcessorCount(hostProps.getProperty("agentName"), hostProps.getProperty("ipAddress"), hrd, true);
    }

    /**
     * Stores the device's RAM size (given in KB) on the device, in MB as the device keeps it.
     */
    public void setRamSizeinDB(int ramSizeInKB, String deviceName) {
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = topoAPI.getByName(deviceName);
            if (mo instanceof OpManagerObject) {
                ((OpManagerObject) mo).setRamSize(new HostDetail().getRamSizeInMB(ramSizeInKB));
                topoAPI.updateObject(mo, false, true);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "Unable to store the RAM size of " + deviceName, e);
        }
    }

    /**
     * The values of the processes monitored on the devices (ProcessDetails; a process's values stand in the
     * statistics tables under its ID) over the period, when a "Process..." monitor is asked: each process's
     * series ([[time, value], ...]) keyed "device display name - process display name".
     */
    private java.util.Map<String, java.util.List> getProcessSeries(java.util.List<String> monitorsList, java.util.List<String> devicesList, long startTime, long endTime, boolean timeWindow) {
        java.util.Map<String, java.util.List> toRet = new java.util.LinkedHashMap<String, java.util.List>();
        boolean asked = false;
        for (String monitor : monitorsList) {
            asked |= monitor.toLowerCase().startsWith("process");
        }
        if (!asked) {
            return toRet;
        }
        java.util.List tables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables(startTime, endTime, timeWindow);
        for (String device : devicesList) {
            for (Object table : tables) {
                String query = "select coalesce(mo.DISPLAYNAME, mo.NAME), p.DISPLAYNAME, s.TTIME, s.VAL from ProcessDetails p join ManagedObject mo on mo.MOID=p.DEVICEID join " + table + " s on s.POLLID=p.ID where mo.NAME=? and s.TTIME>=? and s.TTIME<=? order by p.DISPLAYNAME, s.TTIME";
                try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement(query)) {
                    ps.setString(1, device);
                    ps.setLong(2, startTime);
                    ps.setLong(3, endTime);
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            toRet.computeIfAbsent(rs.getString(1) + " - " + rs.getString(2), k -> new ArrayList()).add(java.util.Arrays.asList(rs.getLong(3), rs.getDouble(4)));
                        }
                    }
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "ProcessMonitorUtil: cannot read the processes of " + device, e);
                }
            }
        }
        return toRet;
    }

    private static String[] getMinMaxAvg(java.util.List series) {
        double min = 0, max = 0, sum = 0;
        for (int i = 0; i < series.size(); i++) {
            double value = ((Number) ((java.util.List) series.get(i)).get(1)).doubleValue();
            min = i == 0 ? value : Math.min(min, value);
            max = i == 0 ? value : Math.max(max, value);
            sum += value;
        }
        return new String[]{com.adventnet.me.opmanager.server.report.ReportUtil.getGraphDecimalFormat(min), com.adventnet.me.opmanager.server.report.ReportUtil.getGraphDecimalFormat(max), com.adventnet.me.opmanager.server.report.ReportUtil.getGraphDecimalFormat(series.isEmpty() ? 0 : sum / series.size())};
    }

    /** Adds the devices' processes' series (see getProcessSeries) to the report's graph data. */
    public void getDataForMonitors(java.util.List<String> monitorsList, java.util.List<String> devicesList, java.util.Map resultMap, long startTime, long endTime, boolean timeWindow) {
        resultMap.putAll(getProcessSeries(monitorsList, devicesList, startTime, endTime, timeWindow));
    }

    /** Adds a row (deviceName: the process, deviceDisplayName, min, max, avg) a process under "Process" to the top table. */
    public void getTopTableReport(java.util.List<String> monitorsList, java.util.List<String> devicesList, boolean withInstance, java.util.Map<String, java.util.List<java.util.Map<String, String>>> toReturn, long startTime, long endTime, boolean timeWindow) {
        for (java.util.Map.Entry<String, java.util.List> entry : getProcessSeries(monitorsList, devicesList, startTime, endTime, timeWindow).entrySet()) {
            String[] values = getMinMaxAvg(entry.getValue());
            java.util.Map<String, String> row = new java.util.HashMap<String, String>();
            row.put("deviceName", entry.getKey());
            row.put("deviceDisplayName", entry.getKey());
            row.put("min", values[0]);
            row.put("max", values[1]);
            row.put("avg", values[2]);
            toReturn.computeIfAbsent("Process", k -> new ArrayList()).add(row);
        }
    }

    /** Adds each process's average as a column (the process's name) to its device's row of the combined table. */
    public void getCombinedTableReport(java.util.List<String> monitorsList, java.util.List<String> devicesList, java.util.Set headers, java.util.Map<String, java.util.Map<String, String>> toReturn, long startTime, long endTime, boolean timeWindow) {
        for (String device : devicesList) {
            for (java.util.Map.Entry<String, java.util.List> entry : getProcessSeries(monitorsList, java.util.Arrays.asList(device), startTime, endTime, timeWindow).entrySet()) {
                java.util.Map<String, String> row = toReturn.get(device);
                if (row == null) {
                    toReturn.put(device, row = new java.util.LinkedHashMap<String, String>());
                    row.put("deviceName", device);
                    row.put("deviceDiplayName", entry.getKey().substring(0, entry.getKey().lastIndexOf(" - ")));
                }
                String column = entry.getKey().substring(entry.getKey().lastIndexOf(" - ") + 3);
                row.put(column, getMinMaxAvg(entry.getValue())[2]);
                headers.add(column);
            }
        }
    }
}
