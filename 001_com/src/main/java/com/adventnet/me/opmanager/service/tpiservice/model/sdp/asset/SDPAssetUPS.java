/*
 * A UPS-type CI record: the constructor passes "UPS" to the base record as its CI type, and
 * getFields returns a fixed three-name list instead of the current detail keys.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

import java.util.Arrays;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

/**
 * A CI of the help desk's "UPS" type.
 */
public class SDPAssetUPS extends SDPAssetRecord {
    private static final List<String> FIELDS = Arrays.asList("ipAddress", "manufacturer", "productName");

    public SDPAssetUPS() {
        super("UPS");
    }

    @Override
    public List<String> getFields() {
        return FIELDS;
    }
}
