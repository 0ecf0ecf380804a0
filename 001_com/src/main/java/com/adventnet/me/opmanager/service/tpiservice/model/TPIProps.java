package com.adventnet.me.opmanager.service.tpiservice.model;

/**
 * One setting of an integration (key and value), belonging to the integration's settings (id).
 */
public class TPIProps {
    private Long id;
    private String key;
    private String value;

    public TPIProps(String key, String value) {
        this(null, key, value);
    }

    public TPIProps(Long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    /** The setting's name (its key). */
    public String getProperty() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
