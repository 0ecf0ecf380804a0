/*
 * A Switch-type CI record: the constructor passes "Switch" to the base record as its CI type, and
 * getFields returns a fixed three-name list instead of the current detail keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

import java.util.Arrays;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

/**
 * A CI of the help desk's "Switch" type.
 */
public class SDPAssetSwitch extends SDPAssetRecord {
    private static final List<String> FIELDS = Arrays.asList("ipAddress", "manufacturer", "productName");

    public SDPAssetSwitch() {
        super("Switch");
    }

    @Override
    public List<String> getFields() {
        return FIELDS;
    }
}
