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
}
