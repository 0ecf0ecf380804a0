// Stand-in for the mediation library's IP SLA schedule: start time, life time and age-out.
package com.adventnet.wifi.mediation.beans;

public class IpslaMonitorScheduler
{
    private long startTime;
    private long lifeTime;
    private int ageout;

    public void setStartTime(long startTime) { this.startTime = startTime; }
    public void setLifeTime(long lifeTime) { this.lifeTime = lifeTime; }
    public void setAgeout(int ageout) { this.ageout = ageout; }
    public long getStartTime() { return startTime; }
    public long getLifeTime() { return lifeTime; }
    public int getAgeout() { return ageout; }
}
