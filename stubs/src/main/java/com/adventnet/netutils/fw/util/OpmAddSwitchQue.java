// Stand-in for the address-management add-on's queue of switches to add to its switch port mapper (a sibling
// product, not installed here): it keeps the queued switch settings in memory.
package com.adventnet.netutils.fw.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpmAddSwitchQue
{
    private static OpmAddSwitchQue instance = null;

    private final List<HashMap> queue = new ArrayList<HashMap>();

    public static synchronized OpmAddSwitchQue getInstance()
    {
        if (instance == null) {
            instance = new OpmAddSwitchQue();
        }
        return instance;
    }

    public synchronized void addSwitchInQue(HashMap switchProps)
    {
        queue.add(switchProps);
    }
}
