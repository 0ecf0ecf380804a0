// Stand-in for the host framework's configuration tree node: a named node with attributes and
// child nodes.
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode
{
    private String nodeName;
    private int nodeType;
    private Hashtable attributes = new Hashtable();
    private final Vector children = new Vector();

    public String getNodeName() { return nodeName; }
    public void setNodeName(String nodeName) { this.nodeName = nodeName; }
    public int getNodeType() { return nodeType; }
    public void setNodeType(int nodeType) { this.nodeType = nodeType; }
    public void setAttributeList(Hashtable attributes) { this.attributes = attributes == null ? new Hashtable() : attributes; }
    public Object getAttribute(String key) { return attributes.get(key); }
    public void setAttribute(String key, Object value) { attributes.put(key, value); }
    public Hashtable getAttributeList() { return attributes; }
    public Vector getChildNodes() { return children; }
    public void addChildNode(XMLNode child) { children.add(child); }
}
