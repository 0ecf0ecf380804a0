// Stand-in for the host framework's topology database settings (lock timeout, site id, licence
// limits) that TopoAPI extends, with its node look-up and property update.
package com.adventnet.nms.topodb;

public class TopoDB
{
    /** The licence limits of the topology. */
    public AnalyzeUser au = new AnalyzeUser();
    protected int lockTimeout = 5;
    protected Long siteID = -1L;

    public int getLockTimeout() { return lockTimeout; }
    public Long getSiteID() { return siteID; }

    /** Whether a node (device) of that name is in the topology. */
    public boolean isNodePresent(String name) { return ((TopoAPI) this).getByName(name) instanceof Node; }

    /**
     * Rediscovers the object with the given credentials. The devices are outside servers and no
     * SNMP engine runs here, so the device does not answer and the object is left as it is (false).
     */
    public boolean refreshObject(ManagedObject mo, String[] credentials) { return false; }

    /** Stores the changed properties of the object, unlocking it when asked. */
    public boolean lockAndUpdateObjectProp(ManagedObject mo, boolean unlock) { return ((TopoAPI) this).updateObject(mo, true, unlock); }

    public boolean updateObject(ManagedObject mo) { return ((TopoAPI) this).updateObject(mo, true, true); }
}
