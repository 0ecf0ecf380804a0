/*
 * Callback through which a monitor passes an event map to each registered listener.
 */
package com.calvodex.opmanager.virtual.hyperv.events;

import java.util.Map;

public interface HyperVEventObserver {

   public void update(Map<String, Object> eventMap);
}
