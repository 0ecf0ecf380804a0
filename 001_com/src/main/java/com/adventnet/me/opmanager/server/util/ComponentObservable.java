package com.adventnet.me.opmanager.server.util;

import java.util.Observable;

/**
 * Tells the registered observers (java.util.Observer) of a component change: a map with COMPONENT
 * (e.g. WORKFLOW), COMPID, NAME and OPERATION (ADD, UPDATE, DELETE).
 */
public class ComponentObservable extends Observable
{
	private static ComponentObservable observable = null;

	public static synchronized ComponentObservable getInstance()
	{
		if (observable == null)
		{
			observable = new ComponentObservable();
		}
		return observable;
	}

	public void notifyObservers(Object change)
	{
		setChanged();
		super.notifyObservers(change);
	}
}
