// Stand-in for the host framework's storable-object type (com.adventnet.nms.store.DBInterface): an object
// the topology store keeps, handed to its relational mapping classes. No members are called on it.
package com.adventnet.nms.store;

public interface DBInterface
{
}
