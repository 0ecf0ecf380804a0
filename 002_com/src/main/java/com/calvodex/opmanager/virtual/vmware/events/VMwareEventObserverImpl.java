/*
 * Singleton observer that applies event-driven property changes to entities through VMwareUtil,
 * one entity at a time.
 */
package com.calvodex.opmanager.virtual.vmware.events;

import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VMwareEventObserverImpl implements VMwareEventObserver {
	private static VMwareEventObserverImpl vEvtObsr = null;
	
	private VMwareEventObserverImpl()
	{
	}
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static VMwareEventObserverImpl getInstance()
	{
		if(vEvtObsr == null)
		{
			vEvtObsr = new VMwareEventObserverImpl();
		}
		return vEvtObsr;
	}

	/**
	 * Update observer with property changes
	 * @param eventProps Properties that has been changed
	 */
	public void viEventUpdate(Long entId, Map eventProps) {
		// Wraps the single entity in a one-entry map, so both overloads share processVMwareEvents.
		Map eventUpdates = new HashMap(1);
		eventUpdates.put(entId, eventProps);
		processVMwareEvents(eventUpdates);
	}

	/**
	 * Update observer with property changes
	 * @param eventPropUpdates map with key as entity id
	 */
	public void viEventUpdate(Map<Long, Map> eventPropUpdates) {
		processVMwareEvents(eventPropUpdates);
	}

	private void processVMwareEvents(Map<Long, Map> eventPropUpdates){
		long startTime = System.currentTimeMillis();
		Iterator<Long> entityIter = eventPropUpdates.keySet().iterator();
		while(entityIter.hasNext()){
			Long entId = entityIter.next();
			Map newProps = eventPropUpdates.get(entId);
			// ENTITY_TYPE is removed from the caller's property map, so only the remaining entries
			// reach updateEntityProperties; a missing key gives a null type.
			String entType = (String)newProps.remove("ENTITY_TYPE"); //No I18N
			// A failure for one entity is printed and the loop moves on to the next entity.
			try{
				VMwareUtil.updateEntityProperties(entId, entType, newProps);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
