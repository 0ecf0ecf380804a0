// Stand-in for the flow-analysis product's port checker (com.adventnet.netflow.dbutils.PortCheckerUtil): reads the web
// server's connectors from a Tomcat server.xml (HTTP_PORT for a plain connector, HTTPS_PORT for an SSL one).
package com.adventnet.netflow.dbutils;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortCheckerUtil
{
    private final HashMap<String, String> webServerPorts = new HashMap<String, String>();

    public void parseXml(String serverXmlPath) throws Exception
    {
        webServerPorts.clear();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(serverXmlPath));
        NodeList connectors = doc.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++)
        {
            Element connector = (Element) connectors.item(i);
            String port = connector.getAttribute("port");
            String protocol = connector.getAttribute("protocol");
            if (port.isEmpty() || protocol.toUpperCase().startsWith("AJP"))
            {
                continue;
            }
            boolean ssl = "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme"));
            webServerPorts.putIfAbsent(ssl ? "HTTPS_PORT" : "HTTP_PORT", port);
        }
    }

    public HashMap getWebServerPort()
    {
        return new HashMap<String, String>(webServerPorts);
    }
}
