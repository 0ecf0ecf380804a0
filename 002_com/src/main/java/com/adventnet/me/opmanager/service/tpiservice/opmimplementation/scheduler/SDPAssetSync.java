/*
 * Pushes every node in the topology to SDP: nodes whose moID already has a mapping are updated one
 * by one through SDPTPIHandler, and the rest are collected and sent in one addAssets call. The
 * work runs on a single lazily created thread instance, so callers start it through getInstance.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SDPAssetSync extends Thread{
	 private static SDPAssetSync instance = null;
	    
	    /**
	     * Synchronized so two first callers cannot each create an instance.
	     */
	    public static synchronized  SDPAssetSync getInstance(){
	        if (instance == null) {
	           instance = new SDPAssetSync();
	        }
	        return instance;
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
			try {
				SDPTPIHandler.getInstance().getService().getTpiSettings();
				TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
				Vector deviceName = topoApi.getNodes();
				List<ManagedObject> mo=new ArrayList<>();
				for(int i=0;i<deviceName.size(); i++) {
					String assetName = deviceName.get(i).toString();
					ManagedObject mobj = topoApi.getByName(assetName);	
					if(mobj != null) {
						// The mapping check is keyed by the node's moID property, so a node with a
						// mapping is updated and never added a second time.
						if(SDPTPIHandler.getInstance().isDeviceAlreadyMapped(mobj.getProperties().getProperty("moID"))) {
								SDPTPIHandler.getInstance().updateAsset(mobj);
						}
						else {		
								mo.add(mobj);							
						}	
					}
				}
				// When every node was already mapped, the list is empty and the add call is
				// skipped.
				if(!mo.isEmpty()) {
					SDPTPIHandler.getInstance().addAssets(mo);
				}
                // The handler's in-progress flag is cleared only after both the updates and the
                // bulk add have run.
                SDPTPIHandler.isAssetSyncInprocess = false;
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				currentThread().stop();
			}	
		}
}
