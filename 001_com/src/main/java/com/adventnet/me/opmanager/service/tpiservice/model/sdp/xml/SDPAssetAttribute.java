package com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml;

/**
 * A field to be added to a CI type of the help desk: its name record ("Attribute Name") and its
 * type record ("Type").
 */
public class SDPAssetAttribute {
    private SDPRecordParameter nameRecord;
    private SDPRecordParameter typeRecord;

    public void setNameRecord(SDPRecordParameter nameRecord) {
        this.nameRecord = nameRecord;
    }

    public void setTypeRecord(SDPRecordParameter typeRecord) {
        this.typeRecord = typeRecord;
    }

    public String toXMLString() {
        return "<record>" + nameRecord.toXMLString() + typeRecord.toXMLString() + "</record>";
    }
}
