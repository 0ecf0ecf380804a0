/*
 * Syncs topology nodes to SDPOD CIs. It returns early when no service exists and acts only when
 * the configured product is "SDPOD". It first runs a CMDB sync with the service's OAuth client and
 * the stored OnDemandPortal value, then updates nodes that already have a CI id and bulk-loads the
 * others in one call. deleteAllCI removes the stored service, clears the in-memory settings and
 * OAuth client, and clears the CMDB mappings.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPODDao;
import com.adventnet.me.opmanager.service.tpiservice.service.SDPODService;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SDPODAssetSync extends Thread{
	 private static SDPODAssetSync handle = null;
	    
	    public static SDPODAssetSync getInstance() {
	        if(handle == null) {
	            synchronized (SDPODTPIHandler.class)
	            {
	                    // Re-checking inside the lock means two threads that both saw null still
	                    // end up with one instance.
	                    handle = handle == null ? new SDPODAssetSync(): handle;
	            }
	            
	        }
	        return handle;
	    }
	    @Override
	    public void run(){
	    	try {
	    		updateAssetsinSDP();
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}

	    }
	    private void updateAssetsinSDP() {
			Properties settings = new Properties();
			try {
				SDPODService service = SDPODTPIHandler.getInstance().getService();
				if(service == null ){
				return;
				}
				TPISettings model = service.getTpiSettings();			
				// Comparing from the constant side makes a null product name skip the sync instead
				// of throwing.
				if("SDPOD".equals(model.getProductName())) {
					TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
					Vector deviceName = topoApi.getNodes();		
					String portalName = TPIDao.getInstance().getTPIPropValue(model.getProductName(), "OnDemandPortal").getValue();
					SDPODTPIHandler.getInstance().CMDBSyncProcess(service.getSdpOauthClient(),portalName);
					List<ManagedObject> mo=new ArrayList<>();
					for(int i=0;i<deviceName.size(); i++) {
								String assetName = deviceName.get(i).toString();
								ManagedObject mobj = topoApi.getByName(assetName);	
								if(mobj != null) {
									// A CI id of 0 means the node has no mapping yet, so it goes
									// to the bulk load.
									if(SDPODDao.getInstance().getCiidForMoid(Long.valueOf(mobj.getProperties().getProperty("moID"))) != 0) {
										SDPODTPIHandler.getInstance().updateCI(mobj);
									}
									else {		
										mo.add(mobj);							
									}	
							}
					}
					if(!mo.isEmpty()) {
						SDPODTPIHandler.getInstance().bulkLoadCI(mo);
					}
				}	
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    public void deleteAllCI() {
	    	try {
	    		SDPODService service = SDPODTPIHandler.getInstance().getService();
		    	TPIDao.getInstance().removeTPIService("SDPOD");
		    	// With the settings null, SDPODAssetSyncScheduler's daily task sees a null model
		    	// and skips its work.
		    	service.setTpiSettings(null);
		    	service.setSdpOauthClient(null);
		    	SDPODDao.getInstance().clearCMDBMapping();
		
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	
	    }


}
