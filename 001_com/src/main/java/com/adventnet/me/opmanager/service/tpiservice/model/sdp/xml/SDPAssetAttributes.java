package com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields to be added to one CI type of the help desk, as the XML of the CMDB attribute API.
 */
public class SDPAssetAttributes {
    private String ciType;
    private List<SDPAssetAttribute> attributeList = new ArrayList<SDPAssetAttribute>();

    public String getCiType() {
        return ciType;
    }

    public void setCiType(String ciType) {
        this.ciType = ciType;
    }

    public void setAttributeList(List<SDPAssetAttribute> attributeList) {
        this.attributeList = attributeList;
    }

    public String toXMLString() {
        StringBuilder xml = new StringBuilder("<API version='1.0' locale='en'><citype><name>");
        xml.append(SDPAssetRecord.escape(ciType)).append("</name><attributes>");
        for (SDPAssetAttribute attr : attributeList) {
            xml.append(attr.toXMLString());
        }
        xml.append("</attributes></citype></API>");
        return xml.toString();
    }
}
