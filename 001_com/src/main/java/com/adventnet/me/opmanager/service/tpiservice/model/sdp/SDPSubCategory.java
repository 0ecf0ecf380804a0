package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A request subcategory of the help desk, by id.
 */
public class SDPSubCategory implements TPIModelInterface {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
