/*
 * Reads polling intervals for a named product from an XML file in the configuration directory,
 * through one lazily created shared instance. Both lookups scan every PollingParams element and
 * compare its ProductName attribute case-insensitively. They return the first match's
 * PollingInterval as an int, or 3 when nothing matches. doesNetFlowEnabled builds on this lookup:
 * an interval of -2 for NetFlowAnalyzer in NetFlowIntegrationParams.xml means the feature is off.
 */
package com.adventnet.rss.server;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetFlowPollHandler {

    private static NetFlowPollHandler netFlowPollHandler = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NetFlowPollHandler getInstance() {
        if (netFlowPollHandler == null) {
            netFlowPollHandler = new NetFlowPollHandler();
        }
        return netFlowPollHandler;
    }

    public int getPollingInterval(String prodName, String pollXmlFile) {
        int pollInt = 3;
        String dir = FileConstants.CONF_DIR;
        Element root = null;
        try {
            root = XmlUtil.getElement(dir + File.separator + pollXmlFile, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NodeList list = root.getElementsByTagName("PollingParams");
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Node n = list.item(i);
            // Node type 1 is the DOM element node type; other node kinds are skipped before the
            // cast.
            if (n.getNodeType() == 1) {
                Element e = (Element) n;
                String productName = e.getAttribute("ProductName");
                if (productName != null && productName.equalsIgnoreCase(prodName)) {
                    // The first matching entry wins, so a later entry with the same product name
                    // is never read. A non-numeric interval throws NumberFormatException from
                    // parseInt.
                    pollInt = Integer.parseInt(e.getAttribute("PollingInterval"));
                    return pollInt;
                }
            }
        }
        return pollInt;
    }

    /**
     * Same lookup as the two-argument form, with the file name fixed to
     * NetFlowIntegrationParams.xml.
     */
    public int getPollingInterval(String prodName) {
        int pollInt = 3;
        String dir = FileConstants.CONF_DIR;
        String indexFileName = "NetFlowIntegrationParams.xml";
        Element root = null;
        try {
            root = XmlUtil.getElement(dir + File.separator + indexFileName, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NodeList list = root.getElementsByTagName("PollingParams");
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Node n = list.item(i);
            if (n.getNodeType() == 1) {
                Element e = (Element) n;
                String productName = e.getAttribute("ProductName");
                if (productName != null && productName.equalsIgnoreCase(prodName)) {
                    pollInt = Integer.parseInt(e.getAttribute("PollingInterval"));
                    return pollInt;
                }
            }
        }
        return pollInt;
    }

    public boolean doesNetFlowEnabled() {
        // Only -2 means disabled. The default 3, returned when no entry names the product, counts
        // as enabled.
        if (getPollingInterval("NetFlowAnalyzer", "NetFlowIntegrationParams.xml") == -2) {
            return false;
        }
        return true;
    }
}
