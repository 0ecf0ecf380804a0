/*
 * Runs start-up work for a named integration as a Runnable, and only the name SDP does anything.
 * The constructor captures the SDP handler's service, so that handler must already have its
 * service set. run then starts schedulers and checks the connection according to the stored
 * product name and whether the server is an MSP central.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.SDPAssetSyncScheduler;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler.TicketFieldsRefresher;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.util.NmsUtil;

public class TPIStartupHandler implements Runnable{

	private TPIService currentService;
	private String serviceName;

	/**
	 * For any other name, currentService stays null.
	 */
	public TPIStartupHandler(String serviceName){
		this.serviceName = serviceName;
		if(serviceName.equals("SDP")){
			currentService = SDPTPIHandler.getInstance().getService();
		}
	}
	@Override
	public void run() {
		if(serviceName.equals("SDP")){
			performSDPStartupTasks();
		}
	}
	/**
	 * Does nothing without stored settings. For SDPMSPRESTAPI, the version lookup and validation
	 * have their own try block, so a failure there does not stop the later runtime config check.
	 * Any other exception skips the remaining steps and is only printed.
	 */
	private void performSDPStartupTasks() {
		try{
			if(currentService.getTpiSettings() != null){
				if(currentService.getTpiSettings().getProductName().equals("SDPRESTAPI") || (NmsUtil.isMSPCentral && currentService.getTpiSettings().getProductName().equals("SDPMSPRESTAPI"))) {
					SDPAssetSyncScheduler.startUpdateScheduler(true);
				}
				SDPTPIHandler.getInstance().checkConnection();
				SDPTPIHandler.getInstance().setSDPRestApiVersion();
				if(!NmsUtil.isMSPCentral) {
					TicketFieldsRefresher.startRefresh();
				}
				try {
					if(currentService.getTpiSettings().getProductName() != null && currentService.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")){
						SDPTPIHandler.getInstance().getSDPMSPVersion(currentService.getTpiSettings().getServerURL(), currentService.getTpiSettings().getApikey());
						SDPTPIHandler.getInstance().validateSDPMSPVersion(currentService.getTpiSettings().getServerURL(), currentService.getTpiSettings().getApikey());
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				if(currentService.getTpiSettings().getProductName().equals("SDPMSPRESTAPI")){
					SDPAssetSyncScheduler.runTimeConfigCheckSDPMSP(true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


}
