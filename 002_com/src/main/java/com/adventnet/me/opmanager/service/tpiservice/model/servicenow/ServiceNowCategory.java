package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A choice of the incident category field (label and value; the value is its id).
 */
public class ServiceNowCategory implements TPIModelInterface {
    private String label;
    private String value;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getValue() { return value; }
    public void setID(String value) { this.value = value; }
}
