// Stand-in for the host framework's batch of collected values: per poll, the value (number or text)
// of each instance, or the error met, with the collection and store times; StoreData saves it.
package com.adventnet.nms.poll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CollectedInfo
{
    private final Map<String, PolledData> polls = new LinkedHashMap<>();
    private final List<Object[]> values = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final List<PollingInfo> pollingInfos = new ArrayList<>();
    private long time = System.currentTimeMillis();
    private long storeTime;
    private String agent;

    private void add(PolledData pd, Object value, String instance)
    {
        polls.put(pd.getKey(), pd);
        values.add(new Object[] {pd, value, instance});
    }

    public void setValue(PolledData pd, long value, String instance) { add(pd, value, instance); }
    public void setValue(PolledData pd, double value, String instance) { add(pd, value, instance); }
    public void setValue(PolledData pd, int value, String instance) { add(pd, (long) value, instance); }
    public void setValue(PolledData pd, String value, String instance) { add(pd, value, instance); }

    public void setErrorMessage(PolledData pd, String message)
    {
        polls.put(pd.getKey(), pd);
        errors.put(pd.getKey(), message);
    }

    /** The keys of the polls this batch holds values or errors for; null when it holds none. */
    public Vector getKeys() { return polls.isEmpty() ? null : new Vector(polls.keySet()); }
    public PolledData getPolledData(String key) { return polls.get(key); }
    /** The values collected for the poll key, in order; null when it has none. */
    public Vector getValue(String key) { return column(key, 1); }
    /** The instances of the values collected for the poll key, in the order of getValue(key). */
    public Vector getInstances(String key) { return column(key, 2); }
    private Vector column(String key, int index)
    {
        Vector v = new Vector();
        for (Object[] entry : values) {
            if (((PolledData) entry[0]).getKey().equals(key)) {
                v.add(entry[index]);
            }
        }
        return v.isEmpty() ? null : v;
    }
    public List<Object[]> getValues() { return values; }
    public String getErrorMessage(String key) { return errors.get(key); }
    public void addPollingInfo(PollingInfo info) { pollingInfos.add(info); }
    public List<PollingInfo> getPollingInfos() { return pollingInfos; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public long getStoreTime() { return storeTime; }
    public void setStoreTime(long storeTime) { this.storeTime = storeTime; }
    public String getAgent() { return agent; }
    public void setAgent(String agent) { this.agent = agent; }
}
