// Stand-in for the storage add-on's SANUtil: the device categories (lower case) that the storage add-on monitors.
package com.me.opstor.utils;

import java.util.Arrays;
import java.util.List;

public class SANUtil
{
    public static final List<String> storageTypes = Arrays.asList("storage", "fcswitch", "raid", "tapelibrary");

    /** Hands the storage devices (name to object) to the add-on's device data: it is not installed, so it keeps none. */
    public static void addIntoUMDStorageData(java.util.Map<String, com.adventnet.me.opmanager.topodb.OpManagerObject> storageDevices) { }
}
