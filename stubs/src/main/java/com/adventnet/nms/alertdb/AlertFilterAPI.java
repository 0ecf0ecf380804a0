// Stand-in for the host framework's alarm filter API (registered as "AlertFilterAPI"): the alarm
// filters, each criteria with the actions run on the alarms that match it.
package com.adventnet.nms.alertdb;

import com.adventnet.nms.server.FilterObject;

import java.util.ArrayList;
import java.util.List;

public class AlertFilterAPI
{
    private final List<FilterObject> filters = new ArrayList<>();

    public synchronized FilterObject[] getCompleteList() { return filters.toArray(new FilterObject[0]); }

    public synchronized void addFilter(FilterObject filter)
    {
        filters.removeIf(f -> f.name != null && f.name.equals(filter.name));
        filters.add(filter);
    }

    public synchronized boolean deleteFilters(String[] names)
    {
        boolean removed = false;
        for (String n : names) {
            removed |= filters.removeIf(f -> n.equals(f.name));
        }
        return removed;
    }

    /** Runs the actions of every enabled filter whose criteria the alarm matches. */
    public void applyFilters(Alert alert)
    {
        for (FilterObject f : getCompleteList()) {
            if (!"false".equals(f.criteria.getProperty("enable")) && f.matches(alert.getProperties())) {
                for (com.adventnet.me.opmanager.server.FilterAction a : f.actions) {
                    a.runAction(alert);
                }
            }
        }
    }
}
