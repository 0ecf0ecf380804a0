package com.adventnet.me.opmanager.wmi;

import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * Runs a WMI query described by data fetcher props (REMOTE_MACHINE_NAME, USER_NAME, PASSWORD,
 * DOMAIN_NAME, NAME_SPACE, TABLE_NAME, COLUMNS, CRITERIA) and returns its rows, one column per
 * asked-for property.
 */
public interface WMIDataFetcherInterface {

    public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException;
}
