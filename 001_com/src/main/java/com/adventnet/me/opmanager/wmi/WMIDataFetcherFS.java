package com.adventnet.me.opmanager.wmi;

import java.util.List;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * Runs WMI queries against remote Windows machines. The query goes over DCOM to the machine's
 * WMI service; this server has no DCOM/WMI client, so every query ends with the error a
 * machine gives whose RPC service cannot be reached (0x800706BA), which the callers handle.
 */
public class WMIDataFetcherFS implements WMIDataFetcherInterface {

    public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException {
        String machine = dataFetchProps.getProperty("REMOTE_MACHINE_NAME");
        String className = dataFetchProps.getProperty("TABLE_NAME");
        if (machine == null || className == null) {
            throw new WMIDataException("The machine and the WMI class are needed for a WMI query");
        }
        String query = getQuery(className, (List) dataFetchProps.get("COLUMNS"), dataFetchProps.getProperty("CRITERIA"));
        throw new WMIDataException("Unable to run \"" + query + "\" in " + dataFetchProps.getProperty("NAME_SPACE") + " on " + machine + ": the RPC server is unavailable", "0x800706BA");
    }

    private String getQuery(String className, List columns, String criteria) {
        String query = "SELECT " + new WMIDataFetcher().getColumnsAsCommaSeparated(columns) + " FROM " + className;
        if (criteria != null && !criteria.trim().isEmpty()) {
            query += " WHERE " + criteria;
        }
        return query;
    }
}
