package com.adventnet.me.opmanager.server.category;

/**
 * A device category as defined in CategoryDefinition: its id, name, map display name and whether
 * and how often (seconds) its devices are status polled.
 */
public class CategoryObject {

    private Long categoryID;
    private String name;
    private String mapDisplay;
    private int pollInterval;
    private boolean isPollEnabled;

    public CategoryObject(Long categoryID, String name, String mapDisplay, int pollInterval, boolean isPollEnabled) {
        this.categoryID = categoryID;
        this.name = name;
        this.mapDisplay = mapDisplay;
        this.pollInterval = pollInterval;
        this.isPollEnabled = isPollEnabled;
    }

    public Long getCategoryID() {
        return categoryID;
    }

    public String getName() {
        return name;
    }

    public String getMapDisplay() {
        return mapDisplay;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public boolean getIsPollEnabled() {
        return isPollEnabled;
    }
}
