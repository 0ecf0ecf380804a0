package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

/**
 * A choice of the incident subcategory field (label and value).
 */
public class ServiceNowSubCategory extends ServiceNowChoice {
}
