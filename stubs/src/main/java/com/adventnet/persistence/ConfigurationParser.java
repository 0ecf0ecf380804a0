// Stand-in for the host persistence layer's ConfigurationParser: reads a persistence-configurations file,
// <configuration name="..." value="..."/> entries, and gives the value of a name (null when absent).
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser
{
    private final Map<String, String> values = new HashMap<>();

    public ConfigurationParser(String path) throws Exception
    {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                .getElementsByTagName("configuration");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            values.put(e.getAttribute("name"), e.getAttribute("value"));
        }
    }

    public String getConfigurationValue(String name)
    {
        return values.get(name);
    }
}
