package com.adventnet.me.opmanager.server.service;

/**
 * A Windows service monitored on a device (one NTServices row): its managed object id, service
 * name, display name, status and state, its consecutive-miss count and threshold, and the action
 * taken when it is down.
 */
public class NTService
{
    private long id = -1;
    private long moid = -1;
    private long deviceMoid = -1;
    private String serviceName = null;
    private String serviceDisplayName = null;
    private int status = 5;
    private int state = 1;
    private int failureCount = 0;
    private int failureThreshold = 1;
    private int action = 0;

    public NTService()
    {
    }

    public long getID() { return id; }
    public void setID(long id) { this.id = id; }
    public long getMoid() { return moid; }
    public void setMoid(long moid) { this.moid = moid; }
    public long getDeviceMoid() { return deviceMoid; }
    public void setDeviceMoid(long deviceMoid) { this.deviceMoid = deviceMoid; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getServiceDisplayName() { return serviceDisplayName; }
    public void setServiceDisplayName(String serviceDisplayName) { this.serviceDisplayName = serviceDisplayName; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getFailureCount() { return failureCount; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }
    public int getFailureThreshold() { return failureThreshold; }
    public void setFailureThreshold(int failureThreshold) { this.failureThreshold = failureThreshold; }
    /** What to do when the service is down: 0 nothing, 1 restart the service, 2 restart the server. */
    public int getAction() { return action; }
    public void setAction(int action) { this.action = action; }
}
