/*
 * Callback contract for entity property updates, delivered singly or batched by entity id.
 */
package com.calvodex.opmanager.virtual.vmware.events;

import java.util.Map;

public interface VMwareEventObserver {

	public void viEventUpdate(Long entityId, Map eventDetails);
	public void viEventUpdate(Map<Long, Map> propUpdateList);
}
