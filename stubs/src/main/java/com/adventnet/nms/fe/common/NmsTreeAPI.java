// Stand-in for the host client framework's tree API (com.adventnet.nms.fe.common.NmsTreeAPI), "TreeAPI": the
// navigation tree nodes of each user, looked up and replaced by node id.
package com.adventnet.nms.fe.common;

import java.util.HashMap;
import java.util.Map;

public class NmsTreeAPI
{
    private final Map<String, PanelTreeNode> nodes = new HashMap<>();

    public synchronized PanelTreeNode getPanelTreeNode(String user, String id)
    {
        return nodes.get(user + "/" + id);
    }

    public synchronized boolean modifyNode(PanelTreeNode node)
    {
        nodes.put(node.getUser() + "/" + node.getID(), node);
        return true;
    }
}
