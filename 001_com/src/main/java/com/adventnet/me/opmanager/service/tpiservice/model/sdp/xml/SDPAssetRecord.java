package com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.assetcategory.SDPCategory;

/**
 * A configuration item (asset) of the help desk's CMDB for one managed object: its CI type,
 * name, the CI id the help desk gave it, the managed object's id, and its details (attribute name
 * to value). With updateCiName the CI found by ciName is renamed to newCiName. The subclasses are
 * the CI types and name the fields they carry (getFields).
 */
public class SDPAssetRecord implements SDPCategory {
    private String ciType;
    private String ciName;
    private String ciId;
    private String moID;
    private boolean deleted;
    private boolean updateCiName;
    private String newCiName;
    private Map<String, String> details = new LinkedHashMap<String, String>();

    public SDPAssetRecord() {
    }

    protected SDPAssetRecord(String ciType) {
        this.ciType = ciType;
    }

    public String getCiType() { return ciType; }
    public void setCiType(String ciType) { this.ciType = ciType; }
    public String getCiName() { return ciName; }
    public void setCiName(String ciName) { this.ciName = ciName; }
    public String getCiId() { return ciId; }
    public void setCiId(String ciId) { this.ciId = ciId; }
    public String getMoID() { return moID; }
    public void setMoID(String moID) { this.moID = moID; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public void setUpdateCiName(boolean updateCiName) { this.updateCiName = updateCiName; }
    public void setNewCiName(String newCiName) { this.newCiName = newCiName; }

    /** Sets one detail (attribute) of the CI; a null value is left out. */
    public void setProperty(String field, String value) {
        if (value == null) {
            details.remove(field);
        } else {
            details.put(field, value);
        }
    }

    /** The fields this CI type carries beside its name. */
    public List<String> getFields() {
        return new ArrayList<String>(details.keySet());
    }

    /** name, type and every detail of the CI. */
    public Properties getAllDetailsasProperties() {
        Properties prop = new Properties();
        for (Map.Entry<String, String> entry : details.entrySet()) {
            prop.setProperty(entry.getKey(), entry.getValue());
        }
        if (ciName != null) {
            prop.setProperty("name", ciName);
        }
        if (ciType != null) {
            prop.setProperty("type", ciType);
        }
        return prop;
    }

    /**
     * The record as CMDB API XML: the CI type, the CI looked up by its name, and the new values
     * (the new name when it is renamed, and every detail).
     */
    public String toXMLString() {
        StringBuilder xml = new StringBuilder("<API version='1.0' locale='en'><citype><name>");
        xml.append(escape(ciType)).append("</name><criterias><criteria><parameter><name compOperator='IS'>CI Name</name><value>");
        xml.append(escape(ciName)).append("</value></parameter></criteria></criterias><newvalue><record>");
        String name = (updateCiName && newCiName != null) ? newCiName : ciName;
        xml.append(new SDPRecordParameter("CI Name", name).toXMLString());
        for (Map.Entry<String, String> entry : details.entrySet()) {
            xml.append(new SDPRecordParameter(entry.getKey(), entry.getValue()).toXMLString());
        }
        xml.append("</record></newvalue></citype></API>");
        return xml.toString();
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
