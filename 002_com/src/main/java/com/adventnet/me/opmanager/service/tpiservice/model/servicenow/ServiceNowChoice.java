/*
 * Holds one selectable entry of an incident field as a label and value pair; the category,
 * subcategory and priority choices extend it, and the category's setID writes into value.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A choice of an incident field (label and value).
 */
public class ServiceNowChoice implements TPIModelInterface {
    private String label;
    private String value;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
