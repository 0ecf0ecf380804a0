package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

/**
 * A choice of the incident priority field (label and value).
 */
public class ServiceNowPriority extends ServiceNowChoice {
}
