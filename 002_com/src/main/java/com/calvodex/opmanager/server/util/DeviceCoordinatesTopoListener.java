/*
 * Listens for topology change events, and when a managed object whose type is in
 * CoordinatesUtil.deviceTypeList is added, asks CoordinatesUtil to fetch its coordinates and place
 * it on the map. Each getInstance call builds a new listener, which registers itself with the
 * topology API in its constructor.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.calvodex.opmanager.server.coordinates.CoordinatesUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;

public class DeviceCoordinatesTopoListener implements TopoActionListener {

	private DeviceCoordinatesTopoListener()
	{
		NmsWrapperUtil.registerWithTopoAPI(this);
	}
	public static DeviceCoordinatesTopoListener getInstance()
	{
		return new DeviceCoordinatesTopoListener();
	}
	
	
	@Override
	public void update(TopoNotificationEvent tne) throws RemoteException {
		if(tne==null)
		{
			return;
		}
		ManagedObject mObj=tne.getNewManagedObject();
		CoordinatesUtil.getInstance();
		if(CoordinatesUtil.deviceTypeList.contains(mObj.getType()))
		{
			// Only "Added" and "SpeedyDiscovery_Added" updates of objects passing the instanceof
			// check trigger the coordinate fetch.
			if(mObj instanceof OpManagerObject && (tne.getUpdateType().equals("Added") || tne.getUpdateType().equals("SpeedyDiscovery_Added")))
			{
				CoordinatesUtil.getInstance().fetchCoordinatesAddDeviceInGMap(mObj);
			}
		}
	}
	
}
