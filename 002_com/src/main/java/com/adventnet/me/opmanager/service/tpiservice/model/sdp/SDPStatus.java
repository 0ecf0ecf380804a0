package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A request status of the help desk (V3 API): its id, name and internal name (e.g. "Open",
 * "Closed").
 */
public class SDPStatus implements TPIModelInterface {
    private String id;
    private String name;
    private String internalName;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getInternalName() { return internalName; }
    public void setInternalName(String internalName) { this.internalName = internalName; }
}
