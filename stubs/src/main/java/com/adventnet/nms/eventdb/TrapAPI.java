// Stand-in for the host fault framework's trap API (registered as host API "TrapAPI"): the nodes whose traps are
// disabled, kept in memory; enabling a node's traps takes it off that list.
package com.adventnet.nms.eventdb;

import java.util.HashSet;
import java.util.Set;

public class TrapAPI
{
    private final Set<String> disabledNodes = new HashSet<>();

    public synchronized void enableTrapsForNodes(String[] nodes)
    {
        for (String node : nodes) {
            disabledNodes.remove(node);
        }
    }
}
