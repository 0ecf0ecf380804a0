/*
 * A Workstation-type CI record: the constructor passes "Workstation" to the base record as its CI
 * type, and getFields returns the same five field names as the Server type, ignoring the details
 * set so far.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

import java.util.Arrays;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

/**
 * A CI of the help desk's "Workstation" type.
 */
public class SDPAssetWorkstation extends SDPAssetRecord {
    private static final List<String> FIELDS = Arrays.asList("ipAddress", "ram", "manufacturer", "productName", "os");

    public SDPAssetWorkstation() {
        super("Workstation");
    }

    @Override
    public List<String> getFields() {
        return FIELDS;
    }
}
