// Stand-in for the host fault framework's event filter API (registered as host API "EventFilterAPI"): the event
// filters by name (criteria on the event's source, entity, category, severity, text and properties, and their
// actions), and the filter clients registered with it; EventAPI hands each new event to the clients of every filter
// it matches before storing it (a client returning null drops the event).
package com.adventnet.nms.eventdb;

import com.adventnet.nms.server.FilterObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EventFilterAPI
{
    private final Map<String, FilterObject> filters = new LinkedHashMap<>();
    private final List<FilterClient> clients = new ArrayList<>();

    public synchronized void addFilterClient(FilterClient client)
    {
        client.init();
        clients.add(client);
    }

    public synchronized void addFilter(FilterObject filter)
    {
        filters.put(filter.name, filter);
    }

    // The filters of those names that exist.
    public synchronized FilterObject[] getFilters(String[] names)
    {
        List<FilterObject> found = new ArrayList<>();
        for (String name : names) {
            if (filters.containsKey(name)) {
                found.add(filters.get(name));
            }
        }
        return found.toArray(new FilterObject[0]);
    }

    public synchronized boolean deleteFilters(String[] names)
    {
        boolean removed = false;
        for (String name : names) {
            removed |= filters.remove(name) != null;
        }
        return removed;
    }

    Event applyFilters(Event event)
    {
        Properties props = new Properties();
        props.putAll(event.getProperties());
        put(props, "source", event.getSource());
        put(props, "entity", event.getEntity());
        put(props, "category", event.getCategory());
        put(props, "text", event.getText());
        props.setProperty("severity", String.valueOf(event.getSeverity()));
        List<FilterObject> matching = new ArrayList<>();
        List<FilterClient> all;
        synchronized (this) {
            for (FilterObject f : filters.values()) {
                if (f.matches(props)) {
                    matching.add(f);
                }
            }
            all = new ArrayList<>(clients);
        }
        for (int i = 0; i < matching.size() && event != null; i++) {
            for (FilterClient client : all) {
                event = client.filter(event);
                if (event == null) {
                    break;
                }
            }
        }
        return event;
    }

    private static void put(Properties props, String key, String value)
    {
        if (value != null) {
            props.setProperty(key, value);
        }
    }
}
