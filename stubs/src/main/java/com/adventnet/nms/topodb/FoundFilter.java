// Stand-in for the host framework's discovery filter interface: each newly found object passes
// through the filters before it is added; a filter may change it or return null to drop it.
package com.adventnet.nms.topodb;

public interface FoundFilter
{
    ManagedObject filterObject(ManagedObject obj, TopoAPI api) throws com.adventnet.nms.store.NmsStorageException, com.adventnet.management.transaction.UserTransactionException;
}
