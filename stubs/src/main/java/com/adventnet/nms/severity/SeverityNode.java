// Stand-in for the host framework's severity entry: number, name and attributes (IMAGE).
package com.adventnet.nms.severity;

import java.util.HashMap;
import java.util.Map;

public class SeverityNode
{
    private final int value;
    private final String name;
    private final Map<String, Object> attributes = new HashMap<>();

    public SeverityNode(int value, String name, String image)
    {
        this.value = value;
        this.name = name;
        attributes.put("IMAGE", image);
    }

    public int getValue() { return value; }
    public String getName() { return name; }
    public Object getAttribute(String key) { return attributes.get(key); }
}
