// Stand-in for the host framework's logging settings reader (com.adventnet.management.log.LoggingXMLReader):
// reads the logging XML and gives each log user (an element with a Name attribute) with its LogLevel.
package com.adventnet.management.log;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoggingXMLReader
{
    private final Properties logUsers = new Properties();

    public LoggingXMLReader(InputStream in) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String name = e.getAttribute("Name");
            if (!name.isEmpty()) {
                logUsers.setProperty(name, e.getAttribute("LogLevel"));
            }
        }
    }

    /** Log user name to its level. */
    public Properties getLogUserProperties()
    {
        return logUsers;
    }
}
