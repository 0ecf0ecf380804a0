// Stand-in for the host framework's list of discovery found-filters (com.adventnet.nms.topodb.FoundFilterList,
// DBServer.filterList): turns a discovered node into the managed object to add. No host found-filters are
// configured here, so the object carries the node's own properties.
package com.adventnet.nms.topodb;

public class FoundFilterList
{
    public FoundFilterList()
    {
    }

    /** The managed object for the discovered node: a copy of the node's properties. */
    public ManagedObject getMOProperties(Node node)
    {
        ManagedObject mo = new ManagedObject();
        mo.setProperties(node.getProperties());
        return mo;
    }

    /** Re-reads the found-filters' OID data: none is kept here. */
    public void refreshOIDData()
    {
    }

    /** The nearest OID the filters know for the sysOID: they know none, so the OID itself. */
    public String getNearestOID(String sysOid)
    {
        return sysOid;
    }

    /** The device types of the OID: no OID rules are configured, so "Unknown". */
    public java.util.List getDeviceType(String sysOid)
    {
        return new java.util.ArrayList(java.util.Arrays.asList("Unknown"));
    }

    public String getWindowsVersion(String sysOid, String sysDescr)
    {
        return "Unknown";
    }
}
