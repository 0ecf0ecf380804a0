/*
 * Receives published VI events, either singly with a type and property map, or in batches.
 */
package com.calvodex.opmanager.vservers.events;

import java.util.List;
import java.util.Map;

public interface VIEventObserver {

    public void viEventUpdate(String viEventType, Map eventDeatails);


    public void viEventUpdate(List<Map> eventsList);
}
