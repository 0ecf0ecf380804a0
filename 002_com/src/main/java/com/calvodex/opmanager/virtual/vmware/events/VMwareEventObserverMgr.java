package com.calvodex.opmanager.virtual.vmware.events;

import java.util.ArrayList;
import java.util.Map;

/**
 * VMware Event observer manager
 * 
 * <p>
 * 
 * <b>Usage: </b>
 * 	<dl>
 *  <dd>
 *  1) create an instance for VMwareEventObserverMgr.<br>
 *  ex: VMwareEventObserverMgr viEventMgr = VMwareEventObserverMgr.getInstance();<br>
 *  2) <b>Add</b> the required {@link VMwareEventObserver}/s for which the notification needs to be <b>ADDED</b>.<br>
 *  ex: viEventMgr.addVIEventObserver(new MyObserver());<br>
 *  3) <b>Remove</b> the {@link VMwareEventObserver} for which the notification needs to be <b>REMOVED</b>.<br>
 *  ex: viEventMgr.deleteVIEventObserver(VMwareEventObserver localObs);<br>
 *  </dd>
 *  
 * </dl>
 * </p>
 * <p>
 * Subscribe to event is not provided since any registered event {@link VMwareEventObserver} are updated for any events happening to the VM. The action needs to be performed by the
 * observer should be resolved for the required events.
 * </p>
 * 
 * 
 */
public class VMwareEventObserverMgr {

	private ArrayList<VMwareEventObserver> viEventObservers = new ArrayList<VMwareEventObserver>();
	private static VMwareEventObserverMgr handle;

	private VMwareEventObserverMgr() {

	}
	
	/**
	 * Not synchronized, so concurrent first calls can each create an instance, and observers
	 * registered on one of them are lost.
	 */
	public static VMwareEventObserverMgr getInstance() {
		if (handle == null) {
			handle = new VMwareEventObserverMgr();
		}
		return handle;
	}
	
	/**
	 * Registers VMwareEventObserver to be updated
	 * @param observer the instance of the observer
	 */
	public synchronized void addVIEventObserver(VMwareEventObserver observer) {
		// Duplicates are rejected using equals, so an observer is notified only once per publish.
		if (viEventObservers.contains(observer)) {
			return;
		}
		viEventObservers.add(observer);
	}
	
	/**
	 * clean up function to remove all the references
	 */
	public synchronized void deleteAllObservers() {
		viEventObservers.clear();
	}
	
	/**
	 * Delete the registered {@link VMwareEventObserver}
	 * @param observer the instance of the observer to be removed
	 */
	public synchronized void deleteVIEventObserver(VMwareEventObserver observer) {
		viEventObservers.remove(observer);
	}
	
	/**
	 * Update all {@link VMwareEventObserver} for the entity
	 * @param eventDetails Details of the property of the entity
	 */
	public void publishVIEvent(Long entityId, Map eventDetails) {
		ArrayList<VMwareEventObserver> observerList;
		synchronized (this) {
			// Observers are called on a copy taken under the lock, so they can add or remove
			// observers during notification without disturbing the loop.
			observerList = (ArrayList<VMwareEventObserver>) viEventObservers.clone();
		}
		if (observerList == null) {
			return;
		}
		int count = observerList.size();
		for (int i = 0; i < count; i++) {
			observerList.get(i).viEventUpdate(entityId,eventDetails);
		}
	}
	
	public void publishVIEvent(Map<Long, Map> propUpdateList) {
		// This copy is taken without the lock, unlike the single-entity publish above.
		ArrayList<VMwareEventObserver> observerList = (ArrayList<VMwareEventObserver>) viEventObservers.clone();
		if(observerList == null) {
			return;
		}
		
		int count = observerList.size();
		for(int i=0;i<count;i++){
			observerList.get(i).viEventUpdate(propUpdateList);
		}
	}
	
}
