// Stand-in for the host client framework's tree node (com.adventnet.nms.fe.common.PanelTreeNode): a node of the
// client's navigation tree with its panel properties.
package com.adventnet.nms.fe.common;

import java.util.Properties;

public class PanelTreeNode
{
    private final String user;
    private final String id;
    private final Properties panelProperties = new Properties();

    public PanelTreeNode(String user, String id)
    {
        this.user = user;
        this.id = id;
    }

    public String getUser() { return user; }
    public String getID() { return id; }
    public Properties getPanelProperties() { return panelProperties; }
}
