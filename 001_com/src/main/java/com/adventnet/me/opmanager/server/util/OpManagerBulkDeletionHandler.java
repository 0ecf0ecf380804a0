/*
 * Passes topology deletion events for nodes on to registered listeners by name, calling deleteNode
 * on each. One shared instance holds the listener list, so a listener must register through
 * getInstance before a deletion to hear of it.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each device deleted from the topology to the registered deletion listeners. It is
 * registered with the topology as a listener and reacts to deletions of nodes only.
 */
public class OpManagerBulkDeletionHandler implements TopoActionListener
{
	private static OpManagerBulkDeletionHandler handler = null;
	/**
	 * Copy-on-write, so update loops over a snapshot while other threads register.
	 */
	private List<OpManagerBulkDeletionListener> listeners = new CopyOnWriteArrayList<OpManagerBulkDeletionListener>();

	private OpManagerBulkDeletionHandler()
	{
	}

	public static synchronized OpManagerBulkDeletionHandler getInstance()
	{
		if(handler == null)
		{
			handler = new OpManagerBulkDeletionHandler();
		}
		return handler;
	}

	public void registerForNotification(OpManagerBulkDeletionListener listener)
	{
		// Skips a listener already present (by equals), so none is told twice.
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void update(TopoNotificationEvent tne)
	{
		if(!"Deleted".equals(tne.getUpdateType()))
		{
			return;
		}
		// The deleted object may come as old or new; the old one is preferred.
		ManagedObject mo = tne.getOldManagedObject() != null ? tne.getOldManagedObject() : tne.getNewManagedObject();
		if(!(mo instanceof Node))
		{
			return;
		}
		for(OpManagerBulkDeletionListener listener : listeners)
		{
			// A listener that throws is logged, and the others are still called.
			try
			{
				listener.deleteNode(mo.getName());
			}
			catch(Exception ex)
			{
				OpManagerLogger.printLog(3, "Deletion listener failed for " + mo.getName() + " : " + ex);
			}
		}
	}
}
