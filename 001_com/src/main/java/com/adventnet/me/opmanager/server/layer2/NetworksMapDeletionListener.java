/*
 * A singleton that registers with the bulk deletion handler when it is created. When a deleted
 * node is the stored seed device, it clears the TopoMap.netmap details together with its symbols
 * and links, and sets Layer2Poller.pollingCount to 1. deleteNode and the array form of deleteNodes
 * do this check; the string form does nothing. All three return true.
 */
package com.adventnet.me.opmanager.server.layer2;

import com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionHandler;
import com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionListener;

import java.util.Arrays;
import java.util.Map;

public class NetworksMapDeletionListener implements OpManagerBulkDeletionListener{
	
	private static NetworksMapDeletionListener listener = null;
	
	/**
	 * Synchronized so that concurrent first calls create and register only one listener.
	 */
	public static synchronized NetworksMapDeletionListener getInstance()
	{
		if(listener == null)
		{
			listener = new NetworksMapDeletionListener();
		}
		return listener;
	}
	
	private NetworksMapDeletionListener()
	{
		OpManagerBulkDeletionHandler.getInstance().registerForNotification(this);
	}

	/* (non-Javadoc)
	 * @see com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionListener#deleteNode(java.lang.String)
	 */
	public boolean deleteNode(String nodeName) {
		
		// A null map or a missing seedDevice entry leaves everything untouched.
		Map networksMap = L2MapDBUtil.getInstance().getNetworkMapNames();
		if(networksMap != null)
		{
			String seedDevice = (String)networksMap.get("seedDevice");
			if(seedDevice != null && seedDevice.equals(nodeName))
			{
				L2MapDBUtil.getInstance().delNetworksMapDetails("TopoMap.netmap");
				L2MapDBUtil.getInstance().deleteMapSymbolsAndLinks("TopoMap.netmap");
				Layer2Poller.pollingCount = 1;
			}
	    }
		return true;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionListener#deleteNodes(java.lang.String)
	 */
	public boolean deleteNodes(String nodeList) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.me.opmanager.server.util.OpManagerBulkDeletionListener#deleteNodes(java.lang.String[])
	 */
	public boolean deleteNodes(String[] nodes) {
		Map networksMap = L2MapDBUtil.getInstance().getNetworkMapNames();
		if(networksMap != null)
		{
			String seedDevice = (String)networksMap.get("seedDevice");
			if(seedDevice != null)
			{
				// Matches only an element exactly equal to the seed device name.
				if(Arrays.asList(nodes).contains(seedDevice))
				{
					L2MapDBUtil.getInstance().delNetworksMapDetails("TopoMap.netmap");
					L2MapDBUtil.getInstance().deleteMapSymbolsAndLinks("TopoMap.netmap");
					Layer2Poller.pollingCount = 1;
				}
			}
	    }
		return true;
	}

}
