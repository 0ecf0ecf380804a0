package com.adventnet.me.opmanager.service.tpiservice.model.sdp.assetcategory;

import java.util.List;

/**
 * An asset category (CI type) of the help desk, with the fields this product sends for it.
 */
public interface SDPCategory {

    List<String> getFields();
}
