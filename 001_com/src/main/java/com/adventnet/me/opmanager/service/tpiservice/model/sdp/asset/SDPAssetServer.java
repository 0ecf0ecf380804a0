/*
 * A Server-type CI record: the constructor passes "Server" to the base record as its CI type, and
 * getFields returns a fixed list of five field names instead of the details set so far.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp.asset;

import java.util.Arrays;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;

/**
 * A CI of the help desk's "Server" type.
 */
public class SDPAssetServer extends SDPAssetRecord {
    private static final List<String> FIELDS = Arrays.asList("ipAddress", "ram", "manufacturer", "productName", "os");

    public SDPAssetServer() {
        super("Server");
    }

    @Override
    public List<String> getFields() {
        return FIELDS;
    }
}
