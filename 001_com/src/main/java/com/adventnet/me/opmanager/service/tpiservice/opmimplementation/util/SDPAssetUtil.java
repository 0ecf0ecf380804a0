package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.service.tpiservice.constants.SDPConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.xml.SDPAssetRecord;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Builds the help desk CI of a managed object: the CI type class of its category
 * (SDPConstants.CATEGORY_CLASS_MAP, else Unknown) with the fields that type carries, taken from
 * the managed object's properties.
 */
public class SDPAssetUtil
{
    /** CI field to the managed object property it is read from, where the names differ. */
    private static final Map<String, String> MO_PROPERTY = new HashMap<String, String>();

    static {
        MO_PROPERTY.put("manufacturer", "vendorName");
        MO_PROPERTY.put("os", "osName");
        MO_PROPERTY.put("productName", "type");
        MO_PROPERTY.put("ram", "ramSize");
        MO_PROPERTY.put("serialNumber", "serialNumber");
    }

    /** The CI type class of a category, or of a CI type named as such (e.g. Workstation); else Unknown. */
    private static SDPAssetRecord newRecord(String category) throws TPIException {
        String className = SDPConstants.CATEGORY_CLASS_MAP.get(category);
        if (className == null) {
            for (String name : SDPConstants.CATEGORY_CLASS_MAP.values()) {
                if (name.endsWith(".SDPAsset" + category)) {
                    className = name;
                }
            }
        }
        if (className == null) {
            className = SDPConstants.CATEGORY_CLASS_MAP.get("Unknown");
        }
        try {
            return (SDPAssetRecord) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new TPIException((String) TPIConstants.SDP_ERROR_CODES.get("unexpected_error"), 7020);
        }
    }

    public static SDPAssetRecord getAssetModelFrommoobj(ManagedObject mo) throws TPIException, ReflectiveOperationException {
        Properties props = mo.getProperties();
        SDPAssetRecord asset = newRecord(props.getProperty("category"));
        asset.setCiName(mo.getDisplayName());
        asset.setMoID(String.valueOf(mo.getMoID()));
        for (String field : asset.getFields()) {
            String value = props.getProperty(field);
            if (value == null && MO_PROPERTY.containsKey(field)) {
                value = props.getProperty(MO_PROPERTY.get(field));
            }
            asset.setProperty(field, value);
        }
        return asset;
    }

    /** The CI of the named device, as much as a delete needs (type, name, managed object id). */
    public static SDPAssetRecord getAssetObjectForDeletion(String category, String source) throws TPIException {
        SDPAssetRecord asset = newRecord(category);
        asset.setCiName(source);
        ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(source);
        if (mo != null) {
            asset.setCiName(mo.getDisplayName());
            asset.setMoID(String.valueOf(mo.getMoID()));
        }
        return asset;
    }
}
