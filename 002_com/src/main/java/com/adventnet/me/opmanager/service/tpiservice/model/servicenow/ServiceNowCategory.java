package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

/**
 * A choice of the incident category field (label and value; the value is its id).
 */
public class ServiceNowCategory extends ServiceNowChoice {
    public void setID(String value) { setValue(value); }
}
