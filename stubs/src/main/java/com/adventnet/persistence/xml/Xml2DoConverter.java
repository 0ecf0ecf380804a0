// Stand-in for the host persistence's XML data reader: a data file whose root holds one element per
// row, named after its table, with the row's columns as attributes (<ConfFile URL="..."/>), read
// into a data object.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;

public class Xml2DoConverter
{
    public static DataObject transform(String fileName) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
        WritableDataObject dobj = new WritableDataObject();
        NodeList rows = root.getChildNodes();
        for (int i = 0; i < rows.getLength(); i++) {
            if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) rows.item(i);
            Row row = new Row(e.getTagName());
            NamedNodeMap attrs = e.getAttributes();
            for (int a = 0; a < attrs.getLength(); a++) {
                row.set(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
            }
            dobj.addRow(row);
        }
        return dobj;
    }
}
