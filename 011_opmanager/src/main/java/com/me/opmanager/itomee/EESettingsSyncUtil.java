/*
 * Keeps a per-setting IS_MODIFIED flag in settingsSyncMap, loaded from the ProbeSettingsStatus
 * table when the instance is first created. It answers whether a named setting may be synced. It
 * allows this only on a probe, only for a setting present in the map, and only while that
 * setting's flag is false. modifySettingsSyncValue writes a new flag to the table row and to the
 * map together, and never adds rows or keys.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EESettingsSyncUtil {
	public static EESettingsSyncUtil util = null;
	
	private String settingsSyncTableName = "ProbeSettingsStatus";
	private String settingsNameColumn = "SETTINGSNAME";
	private String isLocallyModifiedColumn = "IS_MODIFIED";
	
	public Map<String, Boolean> settingsSyncMap = null;
	
	/**
	 * The first call creates the instance and loads the map. Later calls reuse it, so the map
	 * changes only through modifySettingsSyncValue.
	 */
	public static EESettingsSyncUtil getInstance() 
	{
		if (util == null) 
		{
			util = new EESettingsSyncUtil();
			util.getSettingsSyncValues();
		}
		return util;
	}	
	
	public static boolean isSettingsSyncAllowedForCentral()
	{
		return EEFrameworkUtil.isBasicSyncSettingsEnabledCentral();
	}
	
	public static boolean isValidProbeForSettingsSync() 
	{
		return NmsUtil.isOPMProbe;
	}	
	
	/**
	 * Returns true when the table has at least one row; a query error also returns false, exactly
	 * like an empty table.
	 */
	public boolean checkDataExistsInTable(String tableName) {
        SelectQuery selectQuery = null;
        DataObject dataObj = null;
        Iterator iterator = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(new Column(tableName, "*"));
            dataObj = DataAccess.get(selectQuery);
            iterator = dataObj.getRows(tableName);
            if (iterator.hasNext()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "EESettingsSyncUtil.checkDataExistsInTable() : Exception occurred :: "+e.getMessage());
            return false;
        }
    }
	
	/**
	 * If the query fails, the map stays empty or partly filled, and isSettingsSyncAllowed returns
	 * false for every setting that is missing.
	 */
	private void getSettingsSyncValues() {
		settingsSyncMap = new HashMap<String, Boolean>();
		try {
			SelectQuery settingsSyncSQ = new SelectQueryImpl(Table.getTable(settingsSyncTableName));
			settingsSyncSQ.addSelectColumn(new Column(settingsSyncTableName, "*"));
			
			DataObject settingsSyncDO = DataAccess.get(settingsSyncSQ);
			Iterator iterator = settingsSyncDO.getRows(settingsSyncTableName);
			while (iterator.hasNext()) {
				Row resultRow = (Row) iterator.next();
				settingsSyncMap.put((String)resultRow.get(settingsNameColumn), (Boolean)resultRow.get(isLocallyModifiedColumn));
			}
		}catch(Exception ex)
		{
			OpManagerLogger.printLog(1, "EESettingsSyncUtil.getSettingsSyncValues() : Exception occurred :: "+ex.getMessage());
		}
	}	
	
	/**
	 * Example: on a probe, {MailServerSettings=false} gives true, while true or an absent key
	 * gives false. Off a probe the result is false.
	 */
	public boolean isSettingsSyncAllowed(String settingName) {
		if(isValidProbeForSettingsSync()) {
			if(settingsSyncMap != null && settingsSyncMap.containsKey(settingName)) {
				return !settingsSyncMap.get(settingName);
			}
		}
		return false;
	}
	
	public void modifySettingsSyncValue(String settingName, boolean isModified) {
		try {
			if(isValidProbeForSettingsSync()) 
			{
				OpManagerLogger.printLog(1, "EESettingsSyncUtil.modifySettingsSyncValue() :: "+settingName+" is modified locally, updating cache and table.");
				
				SelectQuery sq = new SelectQueryImpl(new Table(settingsSyncTableName));
				sq.addSelectColumn(new Column(settingsSyncTableName, "*"));
				sq.setCriteria(new Criteria(new Column(settingsSyncTableName, settingsNameColumn), settingName, 0));
				DataObject dObj = DataAccess.get(sq);
				// Only an existing row is updated, and the map only replaces existing keys, so an
				// unknown setting name is never added.
				if (!dObj.isEmpty()) {
					Row row = dObj.getRow(settingsSyncTableName);
					row.set(settingsNameColumn, settingName);
					row.set(isLocallyModifiedColumn, isModified);
					dObj.updateRow(row);
					DataAccess.update(dObj);
				}
				if(settingsSyncMap.containsKey(settingName))
					settingsSyncMap.replace(settingName, isModified);
			}
		}catch(Exception ex) {
			OpManagerLogger.printLog(1, "EESettingsSyncUtil.modifySettingsSyncValue() : Exception occurred :: "+ex.getMessage());
		}
	}
}
