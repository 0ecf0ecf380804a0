/*
 * Keeps an in-memory cache of self-monitoring configurations, keyed by monitor name and loaded
 * once from SelfMonitoringUtil when the single instance is built. Collectors push values, data
 * maps and module status into the matching SMConfiguration, and updateConfigurationCache copies
 * enable and notification settings from persisted rows. Readers derive LED status, poll rates and
 * instant notifications from the same objects, so most lookups expect the monitor name to be in
 * the map already.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.sm.SMConfiguration;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SystemPerformanceDetails {
	private static SystemPerformanceDetails singleton;
	private SelfMonitoringUtil util;
	
	private Map<String, SMConfiguration> configurationMap;
	
	/**
	 * A failure while loading is logged, and configurationMap is left unset.
	 */
	private SystemPerformanceDetails() {
		try {
			util = SelfMonitoringUtil.getInstance();
			configurationMap = util.getConfigurationDetails();
		} catch (Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}

	/**
	 * The null test is repeated inside the lock, so two threads that both pass the first test
	 * still create only one instance.
	 */
	public static SystemPerformanceDetails getInstance(){
		 if (singleton == null) {
			 synchronized (SystemPerformanceDetails.class) {
				 singleton = singleton == null ? new SystemPerformanceDetails() : singleton;
			 }
		 }
		 return singleton;
	}
	
	public SMConfiguration getConfiguration(String monitorName) {
		return configurationMap.get(monitorName);
	}
	
	/**
	 * An unknown monitor name is logged and the update is dropped.
	 */
	public void updateCache(String monitorName, Object value, Long collectedTime) {
		SMConfiguration smConfiguration = getConfiguration(monitorName);
		if (smConfiguration == null) {
			OpManagerLogger.DAIO_ERR.log("SelfMonitoring: updateCache: Unable to get monitor details for " + monitorName, 3);
			return;
		}
		smConfiguration.setCollectedTime(collectedTime);
		smConfiguration.setValue(value);
		
		if (smConfiguration.isLEDMonitor()) {
		}
	}
	
	public void updateValuesInCache(String monitorName, Map map, Long collectedTime) {
		SMConfiguration smConfiguration = getConfiguration(monitorName);
		if (smConfiguration == null) {
			OpManagerLogger.DAIO_ERR.log("SelfMonitoring: updateCache: Unable to get monitor details for " + monitorName, 3);
			return;
		}
		smConfiguration.setCollectedTime(collectedTime);
		smConfiguration.setData(map);
		
		// Only the enabled DataCollection monitor triggers an event check. Its map must hold a
		// Float under overAllSuccessPercentage, or the cast throws.
		if (monitorName.equals("DataCollection") && smConfiguration.isEnabled()) {
			Float pollPercentage =(Float)map.get("overAllSuccessPercentage");
			OpManagerLogger.DAIO_ERR.log("SelfMonitoring: Last one hour poll percentage " +pollPercentage, 3);
			util.checkAndGenerateEvent(smConfiguration, pollPercentage);
		}
	}
	
	/**
	 * There is no null check here, so monitorName must be one of the configured monitors.
	 */
	public void updateModuleStatusInCache(String monitorName, Integer moduleStatus) {
		SMConfiguration smConfiguration = getConfiguration(monitorName);
		smConfiguration.getModuleStatus();
		smConfiguration.setModuleStatus(moduleStatus);
	}
	
	public void updateConfigurationCache(DataObject dataObj) throws DataAccessException {
		Row configRow;
		// Each SMConfiguration row updates the cached object with the same MONITORNAME, which must
		// already be in the cache.
		for (Iterator<Row> ite = dataObj.getRows("SMConfiguration"); ite.hasNext();) {	//NO I18N
			configRow = ite.next();
			Boolean isEnabled = (Boolean)configRow.get("ENABLED"); //No I18N
			Boolean isShowNotification = (Boolean)configRow.get("SHOWNOTIFICATION"); //No I18N
			Boolean isSendMail = (Boolean)configRow.get("SENDEMAIL"); //No I18N
			SMConfiguration smConfiguration = getConfiguration(configRow.get("MONITORNAME").toString());
			smConfiguration.setEnabled(isEnabled);
			smConfiguration.setShowNotification(isShowNotification);
			smConfiguration.setSendEmail(isSendMail);

			for (Iterator<Row> ite1 = dataObj.getRows("SMConfigurationParams", configRow); ite1.hasNext();) {	//NO I18N
				Row configParamRow = ite1.next();
				String paramName = configParamRow.get("PARAMNAME").toString();	//NO I18N
				String paramValue = configParamRow.get("PARAMVALUE").toString();	//NO I18N
				// Only alertInterval is applied, matched case-insensitively; a non-numeric value
				// throws NumberFormatException out of this method.
				if (paramName.equalsIgnoreCase("alertInterval")) {
					Long alertInterval = Long.parseLong(paramValue);
					smConfiguration.setAlertInterval(alertInterval);
				}
			}
			
			// A monitor that is disabled, or has notifications off, loses any instant alert it was
			// showing.
			if (!(smConfiguration.isEnabled() && smConfiguration.isNotificationEnabled())) {//removeInstantAlert
				OpManagerInfoFetcher.getInstance().removeInstantAlert(smConfiguration.getMonitorName());
			}
		}
	}
	
	/**
	 * Only LED monitors are included. Each maps to a small map holding status (the severity) and
	 * statusMsg.
	 */
	public Properties getDataForLED() {
		Properties statusMap = new Properties();
		for (Map.Entry<String, SMConfiguration> entry : configurationMap.entrySet()) {
			SMConfiguration configuration = entry.getValue();
			if (!configuration.isLEDMonitor()) {
				continue;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("status", configuration.getSeverity());
			map.put("statusMsg", configuration.getLEDStatusMsg());
			statusMap.put(configuration.getMonitorName(), map);
		}
		return statusMap;
	}
	
	/**
	 * Returns an empty map for a monitor that is not an LED monitor.
	 */
	private Map getDataForLED(SMConfiguration smConfiguration) {
		Map map = new HashMap();
		if (!smConfiguration.isLEDMonitor()) {
			return map;
		}
		map.put("status", smConfiguration.getSeverity());
		map.put("statusMsg", smConfiguration.getLEDStatusMsg());
		
		return map;
	}
	
	public void notify(Alert alt, SMConfiguration smConfiguration) {

		if (smConfiguration.isLEDMonitor()) {

		}

		// A severity of -1 is treated as clear.
		int severity = (alt.getSeverity() == -1) ? SeverityInfo.getInstance().getClear() : alt.getSeverity();
		// Check if it's to be shown or cleared
		if (severity == SeverityInfo.getInstance().getClear()) {
			// clear it
			OpManagerInfoFetcher.getInstance().removeInstantAlert(smConfiguration.getMonitorName());
		} else if (smConfiguration.isNotificationEnabled()) {
			// A non-clear alert is pushed only when notifications are enabled for the monitor;
			// otherwise nothing happens.
			util.pushInstantNotification(smConfiguration);
		}

	}
	
	/**
	 * Returns the cached avgPollsPerSec value with " polls/sec" appended, so 42 gives "42
	 * polls/sec".
	 */
	public String getActualPollsPerSecond() {
		SMConfiguration smConfiguration = configurationMap.get("ActualPollsRate");    //No I18N
		return smConfiguration.getValue("avgPollsPerSec") + " polls/sec";
	}
	
	
}
