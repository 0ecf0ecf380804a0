// Stand-in for the flow-analyzer add-on's licence info (a sibling product, not installed): its
// licence check refuses, and it has no product type (0).
package com.adventnet.netflow.utils;

public class IfInfo
{
    private static final IfInfo INSTANCE = new IfInfo();

    public static IfInfo getIfInfoInstance() { return INSTANCE; }

    public boolean checkLicense(boolean showMessage) { return false; }

    public int getProductType() { return 0; }

    /** The interfaces the add-on manages: none, it is not installed. */
    public int getManagedInterfaceCount() { return 0; }
}
