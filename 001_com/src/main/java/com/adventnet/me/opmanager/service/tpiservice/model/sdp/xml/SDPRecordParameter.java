/*
 * Holds one name and value and renders them as a CMDB XML parameter element, escaping both parts
 * through SDPAssetRecord.escape.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml;

/**
 * One parameter of a help-desk CMDB XML record: &lt;parameter&gt;&lt;name&gt;..&lt;/name&gt;&lt;value&gt;..&lt;/value&gt;&lt;/parameter&gt;.
 */
public class SDPRecordParameter {
    private String name;
    private String value;

    public SDPRecordParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * For example, value "R&D" is written as <value>R&amp;D</value>, and a null name or value
     * gives an empty element.
     */
    public String toXMLString() {
        return "<parameter><name>" + SDPAssetRecord.escape(name) + "</name><value>" + SDPAssetRecord.escape(value) + "</value></parameter>";
    }
}
