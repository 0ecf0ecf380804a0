/*
 * Runs one-time renaming passes over the mapped assets and can start a daily task that removes
 * mappings for devices that are no longer present. startUpdateScheduler reads two stored flags. If
 * the first flag is missing or "false", it adds the CI types and fields and runs the DNS-name
 * pass. Otherwise, if the second flag is missing or "false", it runs the display-name pass. Each
 * pass records its outcome in the flags, so a failed pass runs again on the next start. Nothing
 * runs when NmsUtil.isMSPCentral is set.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAssetSyncScheduler {
	
	public static void startUpdateScheduler(boolean startTask) {
		
		// Returning here skips both the renaming passes and the daily timer.
		if(NmsUtil.isMSPCentral){
			return;
		}
		
		TPIProps props = SDPTPIHandler.getInstance().getService().getTpiSettings().getTPIPropWithKey("isMoNameUpdated");
		TPIProps tpiProps = SDPTPIHandler.getInstance().getService().getTpiSettings().getTPIPropWithKey("isMoNameUpdatedAsDisplayName");

		// A flag whose value is null, or any value other than "false", counts as done, so only a
		// missing prop or a literal "false" triggers the pass.
		if(props == null || (props.getValue() != null && props.getValue().equals("false"))){
			
			SDPTPIHandler.getInstance().addCITypeandFields();
			
			updateDnsNameasMoName();
		}
		else if(tpiProps == null || (tpiProps.getValue() != null && tpiProps.getValue().equals("false"))){
				
				updateMoNameasDisplayName();
		}
		
		if(startTask){
			// The task reads the settings again on every run, so it skips pruning while no server
			// URL is configured, but the timer keeps firing.
			TimerTask repeatedTask = new TimerTask() {
	            public void run() {
	            	
	            	TPISettings model = SDPTPIHandler.getInstance().getService().getTpiSettings();

					if(model != null && model.getServerURL() != null && !model.getServerURL().isEmpty()){
	            		
	            		performTask();
	            	}
	            }
	       };
	       
	       // Each call with startTask true creates a separate timer thread.
	       Timer timer = new Timer("Timer");
	       
	       long delay = 1000L;
	       // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one run every 24 hours; the first run
	       // is one second after scheduling.
	       long period = 1000L * 60L * 60L * 24L;
	       timer.scheduleAtFixedRate(repeatedTask, delay, period);
		}
	}

	
	private static void updateMoNameasDisplayName() {
		
		// Starts as true and flips to false on the first exception; entries renamed before the
		// failure stay renamed.
		boolean isUpdated = true;
		try {
			
			Map<Long,String> map = SDPDao.getAllAssetsMappings();
			
			for (Iterator<?> iter = map.entrySet().iterator(); iter.hasNext();) {
				Map.Entry pair = (Map.Entry) iter.next();
				SDPTPIHandler.getInstance().updateMoNameasDisplayName((String) pair.getValue());

			}
		} catch (Exception e) {
			isUpdated = false;
			e.printStackTrace();
		}finally {
			
			// Runs in finally, so the flag is written on success and on failure alike.
			SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdatedAsDisplayName", String.valueOf(isUpdated));
		}
		
	}

	private static void updateDnsNameasMoName() {
		
		boolean isUpdated = true;
		try {
			
			Map<Long,String> map = SDPDao.getAllAssetsMappings();
			
			for (Iterator<?> iter = map.entrySet().iterator(); iter.hasNext();) {
				Map.Entry pair = (Map.Entry) iter.next();
				SDPTPIHandler.getInstance().updateDnsNameasMoName((String) pair.getValue());

			}
		} catch (Exception e) {
			isUpdated = false;
			e.printStackTrace();
		}finally {
			
			SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdated", String.valueOf(isUpdated));
			// Success here also marks the display-name pass as done, so a later start skips it.
			SDPTPIHandler.getInstance().addNewPropsValue("isMoNameUpdatedAsDisplayName", String.valueOf(isUpdated));
		}
		
	}

	@SuppressWarnings("unchecked")
	private static void performTask() {
		
		// Set before pruning and not reset in this method.
		SDPTPIHandler.getInstance().callbackFlag = true;
		try {
			
			Map<Long,String> map = SDPDao.getAllAssetsMappings();
			
			for (Iterator<?> iter = map.entrySet().iterator(); iter.hasNext();) {
				Map.Entry pair = (Map.Entry) iter.next();
				// The map value is the managed object name and the key is the mapping id removed
				// below; names with no managed object are skipped.
				ManagedObject object = SDPTPIHandler.getManagedObject((String) pair.getValue());
				if(object != null){
					Properties moProps = object.getProperties();
					// Presence is checked by the object's displayName property, not by the map
					// value.
					boolean devicePresent = SDPTPIHandler.getInstance().isDevicePresent(moProps.getProperty("displayName"));
					if(devicePresent == false){
						
						SDPDao.removeEntryfrommaptable((Long) pair.getKey());
					}
				}
			}
		} catch (TPIException ex) {
			// A TPIException is logged at INFO. Any exception, of either kind, ends the loop at
			// that entry.
			Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO,ex.getMessage());
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}	

}
