/*
 * Lazily created process-wide observer. Double-checked locking over a volatile field makes
 * concurrent first calls share one instance, and each HyperVEventMonitor adds it to its observer
 * list on construction.
 */
package com.calvodex.opmanager.virtual.hyperv.events;

import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;

import java.util.Map;

public class HyperVEventObserverImpl implements HyperVEventObserver{
    private static volatile HyperVEventObserverImpl eventObserverImpl = null;
    private HyperVUtil util = HyperVUtil.getInstance();

    public static HyperVEventObserverImpl getInstance() {
        if(eventObserverImpl == null) {
            synchronized(HyperVEventObserverImpl.class) {
                eventObserverImpl = eventObserverImpl == null ? new HyperVEventObserverImpl() : eventObserverImpl;
            }
        }
        return eventObserverImpl;
    }

    @Override
    public void update(Map<String, Object> eventMap) {
    }
}
