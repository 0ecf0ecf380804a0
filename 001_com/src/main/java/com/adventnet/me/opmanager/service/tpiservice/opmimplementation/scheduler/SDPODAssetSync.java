/*
 * A singleton thread that pushes topology devices into the "SDPOD" CMDB. run calls
 * updateAssetsinSDP. That method first runs a CMDB sync with the service's OAuth client and portal
 * name. It then walks every topology node: devices that already have a stored ci id are updated
 * one at a time, and the rest are bulk-loaded in a single call. deleteAllCI removes the stored
 * "SDPOD" service, clears the in-memory settings and client, and clears the CMDB mapping.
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

public class SDPODAssetSync extends Thread {

	private static SDPODAssetSync handle = null;

	/**
	 * The second null check inside the lock makes concurrent first calls create only one instance.
	 * A Thread can be started only once, so start succeeds on this shared instance a single time.
	 */
	public static SDPODAssetSync getInstance() {

		if (handle == null) {
			synchronized (SDPODTPIHandler.class) {
				handle = handle == null ? new SDPODAssetSync() : handle;
			}
		}
		return handle;
	}

	public void run() {
		try {
			updateAssetsinSDP();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void updateAssetsinSDP() {
		@SuppressWarnings("unused")
		Properties props = new Properties();

		try {
			SDPODService service = SDPODTPIHandler.getInstance().getService();
			// With no service configured, the sync ends quietly.
			if (service == null) {
				return;
			}
			TPISettings model = service.getTpiSettings();
			// Settings for any other product make the method do nothing.
			if("SDPOD".equals(model.getProductName())) {
				TopoAPI topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				Vector deviceName = topoApi.getNodes();
				String portalName = TPIDao.getInstance().getTPIPropValue(model.getProductName(),"OnDemandPortal").getValue();

				// The sync runs before the per-device loop.
				SDPODTPIHandler.getInstance().CMDBSyncProcess(service.getSdpOauthClient(), portalName);
				List<ManagedObject> mo = new ArrayList<ManagedObject>();
				for (int i = 0; i < deviceName.size(); i++) {
					// getNodes yields names; each is resolved with getByName, and names with no
					// object are skipped.
					String assetName = deviceName.get(i).toString();
					ManagedObject mobj = topoApi.getByName(assetName);
					if (mobj != null) {
						// The moID property is parsed as a Long. A missing or non-numeric value
						// throws, which stops the rest of the loop and is printed below.
						String ciid = SDPODDao.getInstance().getCiidForMoid(Long.valueOf(mobj.getProperties().getProperty("moID")));
						if (ciid != null) {
							SDPODTPIHandler.getInstance().updateCI(mobj);
						} else {
							mo.add(mobj);
						}
					}
				}
				// The bulk call is skipped when every device already has a ci id.
				if (!mo.isEmpty()) {
					SDPODTPIHandler.getInstance().bulkLoadCI(mo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAllCI() {
		try {
			SDPODService service = SDPODTPIHandler.getInstance().getService();
			// The stored service is removed first; the in-memory settings and client are cleared
			// afterward.
			TPIDao.getInstance().removeTPIService("SDPOD");
			service.setTpiSettings(null);
			service.setSdpOauthClient(null);
			SDPODDao.getInstance().clearCMDBMapping();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
