// Stand-in for the host framework's topology database settings (lock timeout, site id) that
// TopoAPI extends.
package com.adventnet.nms.topodb;

public class TopoDB
{
    protected int lockTimeout = 5;
    protected Long siteID = -1L;

    public int getLockTimeout() { return lockTimeout; }
    public Long getSiteID() { return siteID; }
}
