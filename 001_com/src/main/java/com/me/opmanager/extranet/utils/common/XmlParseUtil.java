package com.me.opmanager.extranet.utils.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

/**
 * DOM helpers for the XML messages exchanged between the central server and its probes.
 */
public class XmlParseUtil {

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder();
    }

    public static Document createNewDocument() {
        try {
            return newBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException("No XML document builder", e);
        }
    }

    /** The root element of the XML file. */
    public static Element getXmlDocument(File file) throws Exception {
        return newBuilder().parse(file).getDocumentElement();
    }

    public static Element getXmlDocument(String fileName) throws Exception {
        return getXmlDocument(new File(fileName));
    }

    /** The first child element of the element; null when it has none. */
    public static Element getFirstChild(Element parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return (Element) children.item(i);
            }
        }
        return null;
    }

    /** The element's attributes as properties. */
    public static Properties loadAttributes(Element elem) {
        Properties p = new Properties();
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            p.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return p;
    }

    /** A new element of the given name, in a new document, with one attribute per property. */
    public static Element createNodeFromProperties(Properties props, String name) {
        Element elem = createNewDocument().createElement(name);
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            elem.setAttribute(key, props.getProperty(key));
        }
        return elem;
    }

    /** The element made the root of its document; returns that root. */
    public static Element createDocElement(Element elem) {
        Document doc = elem.getOwnerDocument();
        if (doc.getDocumentElement() == null) {
            doc.appendChild(elem);
        }
        return doc.getDocumentElement();
    }
}
