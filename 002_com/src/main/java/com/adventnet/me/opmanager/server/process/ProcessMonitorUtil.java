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
}
