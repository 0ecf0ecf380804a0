package com.adventnet.me.opmanager.service.tpiservice.model.sdp.assetcategory;

/**
 * A CI type to be created in the help desk: its name, whether it was added, whether it is a
 * sub-type, and the CI type it belongs under (empty for a top-level type).
 */
public class SDPAddCategory {
    private String name;
    private boolean added;
    private boolean subType;
    private String parentType;

    public SDPAddCategory(String name, boolean added, boolean subType, String parentType) {
        this.name = name;
        this.added = added;
        this.subType = subType;
        this.parentType = parentType;
    }

    public String getName() { return name; }
    public boolean isAdded() { return added; }
    public void setAdded(boolean added) { this.added = added; }
    public boolean isSubType() { return subType; }
    public String getParentType() { return parentType; }
}
