// Stand-in for the address-management add-on's licence task (com.adventnet.netutils.ipam.AddOnLicenseOpUtilsTask,
// a sibling product): it keeps the names of the add-on licence schedulers switched on.
package com.adventnet.netutils.ipam;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AddOnLicenseOpUtilsTask
{
    private static final Set<String> ENABLED = ConcurrentHashMap.newKeySet();

    public static void enableAddOnLicenseScheduler(String name)
    {
        ENABLED.add(name);
    }
}
