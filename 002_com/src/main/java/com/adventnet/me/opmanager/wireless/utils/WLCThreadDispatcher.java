/*
 * Routes WLC discovery requests from callers to the discovery classes through one shared
 * dispatcher. Controller and client discovery go through the WLCDiscoveryProcess instance and are
 * skipped with a log message when that instance is null. AP and rogue AP discovery call the static
 * initDiscovery methods directly, after refusing to run when the server role is 1. Each initiate
 * method returns whether discovery was started and logs the outcome to the wireless log.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCAPDiscovery;
import com.adventnet.me.opmanager.wireless.discovery.WLCRogueAPDiscovery;
import com.adventnet.nms.util.NmsUtil;

public class WLCThreadDispatcher {

	/**
	 * Created lazily in getInstance; the private constructor keeps creation inside this class.
	 */
	private static WLCThreadDispatcher threadDispatcher = null;

	/**
	 * 
	 * @return WLCThreadDispatcher
	 */
	public static WLCThreadDispatcher getInstance() {
		if (threadDispatcher == null) {
			threadDispatcher = new WLCThreadDispatcher();
		}
		return threadDispatcher;
	}

	/**
	 * Constructor
	 */
	private WLCThreadDispatcher() {

	}

	/**
	 * Starts the WLC discovery process
	 */
	public void initWLCDiscoveryProcess() {
		WLCDiscoveryProcess wlcDiscoveryProcess = WLCDiscoveryProcess.getInstance();
		// WLCDiscoveryProcess.getInstance can return null, which the log treats as a possible
		// central server; the call is then skipped and only logged.
		if(wlcDiscoveryProcess != null) {
			wlcDiscoveryProcess.initWLCDiscoveryProcess();
		} else {
			OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initWLCDiscoveryProcess :: wlcDiscoveryProcess is null, May be CENTRAL_SERVER",1);
		}
	}

	/**
	 * Function to initiate Client
	 * 
	 * @param apMoName
	 * @param apMoInstance
	 * @return 
	 */
	public boolean initateAPClientDiscovery(String apMoName,String apMoInstance) {
		WLCDiscoveryProcess wlcDiscoveryProcess = WLCDiscoveryProcess.getInstance();
		if(wlcDiscoveryProcess != null) {
			// The result of initateClientDiscovery is passed straight back; the false below is
			// reached only when there is no discovery process instance.
			return wlcDiscoveryProcess.initateClientDiscovery(apMoName,apMoInstance);
		} else {
			OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPClientDiscovery :: wlcDiscoveryProcess is null, May be CENTRAL_SERVER",1);
		}
		return false;
	}
	
	/**
	 * Call initDiscovery to discover the AP'S
	 *
	 * @param wlcObjectName the WLCObjectName.
	 * @return boolean true if the discovery was started,
	 *		   false otherwise
	 */	
	public boolean initateAPDiscovery (String wlcObjectName){
		// A server role of 1 is logged as CENTRAL_SERVER, and no AP discovery is started on it.
		if(NmsUtil.getServerRole() == 1) {
			OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPDiscovery :: CENTRAL_SERVER",1);
			return false;
		}
		// The boolean from WLCAPDiscovery.initDiscovery decides the result; only a true result is
		// logged as a started thread.
		boolean success = WLCAPDiscovery.initDiscovery(wlcObjectName);
		if (!success) {
			OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPDiscovery :: Cannot be intiated : " + wlcObjectName ,1);
			return false;
		}
		OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPDiscovery :: Started AP discovery thread for " + wlcObjectName,1);
		return true;
	}
	
	/**
	 * Call initDiscovery to discover Rogue AP'S
	 *
	 * @param wlcObjectName the WLCObjectName.
	 * @return boolean true if the discovery was started,
	 *		   false otherwise
	 */	
	public boolean initateRogueAPDiscovery (String wlcObjectName){
		// Same role check as initateAPDiscovery, so rogue AP discovery is never started when the
		// role is 1.
		if(NmsUtil.getServerRole() == 1) {
			OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initWLCModule :: CENTRAL_SERVER",1);
			return false;
		}
		boolean success = WLCRogueAPDiscovery.initDiscovery(wlcObjectName);
		if (!success) {
			OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateRogueAPDiscovery :: Cannot be intiated : " + wlcObjectName ,1);
			return false;
		}
		OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateRogueAPDiscovery :: Started rogue AP discovery thread for " + wlcObjectName ,1);
		return true;
	}
}
