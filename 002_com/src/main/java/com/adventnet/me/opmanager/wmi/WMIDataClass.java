package com.adventnet.me.opmanager.wmi;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import javax.swing.table.DefaultTableModel;

/**
 * The Java side of the native WMI client library (WMIData): runs a WQL query on a Windows machine
 * and gives its rows as a table model (column names, then one row per WMI object). Only on a server
 * where that library loads (Windows).
 */
public class WMIDataClass {

    private static WMIDataClass wmiDataClass = null;

    private static boolean dllLoaded = false;

    static {
        try {
            System.loadLibrary("WMIData");
            dllLoaded = true;
        } catch (Throwable t) {
            OpManagerLogger.printLog(2, "WMIDataClass: the WMIData library is not loaded: " + t.getMessage());
        }
    }

    private WMIDataClass() {
    }

    public static synchronized WMIDataClass getInstance() {
        if (wmiDataClass == null) {
            wmiDataClass = new WMIDataClass();
        }
        return wmiDataClass;
    }

    public static boolean isDllLoaded() {
        return dllLoaded;
    }

    public DefaultTableModel getWMIDataAsDefaultTableModel(String machineName, String domain, String userName, String password, String nameSpace, String query, boolean isLocalHost) throws WMIDataException {
        if (!dllLoaded) {
            throw new WMIDataException("WMIData dll is not loaded");
        }
        Object[][] result = executeQuery(machineName, domain, userName, password, nameSpace, query, isLocalHost);
        if (result == null || result.length == 0) {
            return new DefaultTableModel();
        }
        Object[][] rows = new Object[result.length - 1][];
        System.arraycopy(result, 1, rows, 0, rows.length);
        return new DefaultTableModel(rows, result[0]);
    }

    /** The column names, then the rows (native, in the WMIData library). */
    private native Object[][] executeQuery(String machineName, String domain, String userName, String password, String nameSpace, String query, boolean isLocalHost) throws WMIDataException;
}
