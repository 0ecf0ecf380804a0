// Stand-in for the host framework's topology change event: the kind of change ("Added", "Deleted",
// "Property Update"), the object before and after, and the property keys that changed.
package com.adventnet.nms.topodb;

import java.util.Vector;

public class TopoNotificationEvent
{
    private final String updateType;
    private final ManagedObject oldManagedObject;
    private final ManagedObject newManagedObject;
    private final Vector modifiedPropertyKeys;

    public TopoNotificationEvent(String updateType, ManagedObject oldManagedObject, ManagedObject newManagedObject, Vector modifiedPropertyKeys)
    {
        this.updateType = updateType;
        this.oldManagedObject = oldManagedObject;
        this.newManagedObject = newManagedObject;
        this.modifiedPropertyKeys = modifiedPropertyKeys;
    }

    public String getUpdateType() { return updateType; }
    public ManagedObject getOldManagedObject() { return oldManagedObject; }
    public ManagedObject getNewManagedObject() { return newManagedObject; }
    public Vector getModifiedPropertyKeys() { return modifiedPropertyKeys; }
}
