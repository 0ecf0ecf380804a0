package com.me.opmanager.observer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One topology listener for the program's own observers: it registers itself with the TopoAPI when
 * the first observer is added and hands every topology event to each observer in turn; a failing
 * observer does not stop the others. shutDown stops the delivery.
 */
public class OpManagerObserverable implements TopoActionListener
{
	private static OpManagerObserverable handle = null;
	private List<TopoActionListener> listeners = new CopyOnWriteArrayList<TopoActionListener>();
	private boolean registered = false;

	public static synchronized OpManagerObserverable getInstance()
	{
		if(handle == null)
		{
			handle = new OpManagerObserverable();
		}
		return handle;
	}

	public synchronized void addListener(TopoActionListener listener)
	{
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
		if(!registered)
		{
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");	//No I18N
			if(topoAPI != null)
			{
				topoAPI.addTopoActionListener(this);
				registered = true;
			}
		}
	}

	public void removeListener(TopoActionListener listener)
	{
		listeners.remove(listener);
	}

	public void update(TopoNotificationEvent event)
	{
		for(TopoActionListener listener : listeners)
		{
			try
			{
				listener.update(event);
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(1, "OpManagerObserverable: listener " + listener.getClass().getName() + " failed", e);	//No I18N
			}
		}
	}

	public synchronized void shutDown()
	{
		TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");	//No I18N
		if(topoAPI != null && registered)
		{
			topoAPI.removeTopoActionListener(this);
		}
		registered = false;
		listeners.clear();
	}
}
