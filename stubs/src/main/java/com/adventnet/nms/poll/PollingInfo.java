// Stand-in for the host framework's timing record of one poll run: schedule, request, response,
// processing and store times of an agent's polls, with sub-records per category.
package com.adventnet.nms.poll;

import java.util.LinkedHashMap;
import java.util.Map;

public class PollingInfo
{
    private final long scheduleTime;
    private final String protocol;
    private final String agent;
    private final String name;
    private final int period;
    private String category;
    private long minID;
    private int maxID;
    private long collectionTime;
    private long storeTime;
    private Long reqToDevTime;
    private Long respFromDevTime;
    private long reqProcessOffset;
    private int otherTS;
    private boolean isError;
    private final Map<String, PollingInfo> subInfos = new LinkedHashMap<>();

    private boolean forDataCollErrHandling;

    public PollingInfo(long scheduleTime, String protocol, String agent, String name, int period)
    {
        this.scheduleTime = scheduleTime;
        this.protocol = protocol;
        this.agent = agent;
        this.name = name;
        this.period = period;
    }

    /** The record of one category of this run, made on first use. */
    public synchronized PollingInfo getSubPollingInfo(long scheduleTime, String category)
    {
        return subInfos.computeIfAbsent(category, c -> {
            PollingInfo sub = new PollingInfo(scheduleTime, protocol, agent, name, period);
            sub.setCategory(c);
            return sub;
        });
    }

    public long getScheduleTime() { return scheduleTime; }
    public String getAgent() { return agent; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    private String threadProcessID;
    public String getThreadProcessID() { return threadProcessID; }
    public void setThreadProcessID(String threadProcessID) { this.threadProcessID = threadProcessID; }
    public void setMinID(long minID) { this.minID = minID; }
    public long getMinID() { return minID; }
    /** Marks a poll taken only so that its data collection errors are handled (statistics off). */
    public void setForDataCollErrHandling(boolean forErrHandling) { this.forDataCollErrHandling = forErrHandling; }
    public boolean isForDataCollErrHandling() { return forDataCollErrHandling; }
    public void setMaxID(int maxID) { this.maxID = maxID; }
    public long getCollectionTime() { return collectionTime; }
    public void setCollectionTime(long collectionTime) { this.collectionTime = collectionTime; }
    public long getStoreTime() { return storeTime; }
    public void setStoreTime(long storeTime) { this.storeTime = storeTime; }
    public Long getReqToDevTime() { return reqToDevTime; }
    public void setReqToDevTime(long t) { this.reqToDevTime = t; }
    public void setReqToDevTime(Long t) { this.reqToDevTime = t; }
    public void setRespFromDevTime(Long t) { this.respFromDevTime = t; }
    public void setReqProcessOffset(long start, long end, boolean add) { reqProcessOffset = add ? reqProcessOffset + (end - start) : end - start; }
    public void setReqProcessOffset(long start, long end, Boolean add) { setReqProcessOffset(start, end, add != null && add); }
    public void setReqProcessOffset(Long start, Integer offset) { reqProcessOffset = offset == null ? 0 : offset; }
    public void setOtherTS(int otherTS) { this.otherTS = otherTS; }
    public void setIsError(boolean isError) { this.isError = isError; }
}
