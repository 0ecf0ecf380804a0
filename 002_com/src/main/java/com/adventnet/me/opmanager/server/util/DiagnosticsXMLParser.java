/*
 * Reads conf/Diagnostics.xml under the product root when the single instance is first made, and
 * keeps a table from each Diagnostic element's name attribute to its attributes as Properties.
 * getDiagnosticProperties then hands out copies of those entries. If the file is missing or cannot
 * be parsed, the table stays empty, so every lookup returns empty Properties. The file is not read
 * again after that.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads the diagnostics of conf/Diagnostics.xml once: each &lt;Diagnostic name="..."&gt; element's
 * attributes (OID1..OID5, SORTBYCOLUMN, ...) become the properties of that diagnostic.
 */
public class DiagnosticsXMLParser {

    private static DiagnosticsXMLParser parser = null;

    /**
     * Filled only by the constructor. A later Diagnostic element with the same name replaces the
     * earlier one.
     */
    private Hashtable nameVsProps = new Hashtable();

    private DiagnosticsXMLParser() {
        File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "Diagnostics.xml");
        // A missing file is only logged. The instance is still kept by getInstance, so the file is
        // not looked for again until restart.
        if (!file.exists()) {
            OpManagerLogger.printLog(2, "DiagnosticsXMLParser: " + file + " not found");
            return;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList list = doc.getElementsByTagName("Diagnostic");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                Properties props = new Properties();
                NamedNodeMap attrs = element.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    props.setProperty(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
                }
                // Every attribute is copied, so the name attribute is also among the diagnostic's
                // properties.
                nameVsProps.put(element.getAttribute("name"), props);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DiagnosticsXMLParser: cannot read " + file, e);
        }
    }

    public static synchronized DiagnosticsXMLParser getInstance() {
        if (parser == null) {
            parser = new DiagnosticsXMLParser();
        }
        return parser;
    }

    /** The properties of the named diagnostic; empty when there is no such diagnostic. */
    public Properties getDiagnosticProperties(String diagName) {
        Properties props = diagName == null ? null : (Properties) nameVsProps.get(diagName);
        // Returns a clone so that a caller changing its Properties cannot alter the cached entry
        // that every other caller shares.
        return props == null ? new Properties() : (Properties) props.clone();
    }
}
