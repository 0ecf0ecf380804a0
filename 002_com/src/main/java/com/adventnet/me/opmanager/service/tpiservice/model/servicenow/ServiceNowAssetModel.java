package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import java.util.Properties;

import com.adventnet.me.opmanager.service.tpiservice.constants.ServiceNowConstants;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A CI to be synced to the service desk instance: the category of the managed object, the CI
 * class (table) of that category, the CI's fields (name, manufacturer, os, location, ...) and,
 * once synced, its sys_id and whether it was added or updated. The subclasses are the categories
 * that carry child CIs.
 */
public class ServiceNowAssetModel implements TPIModelInterface {
    private String category;
    private String className;
    private String sysId;
    private boolean added;
    private boolean updated;
    private Properties props = new Properties();

    public ServiceNowAssetModel() {
    }

    public ServiceNowAssetModel(String category) {
        setCategory(category);
    }

    public String getCategory() { return category; }

    /** Sets the category and the CI class it maps to (cmdb_ci when it maps to none). */
    public void setCategory(String category) {
        this.category = category;
        String apiName = category == null ? null : ServiceNowConstants.SN_CMDB_CATEGORIES_API.get(category);
        this.className = apiName == null ? "cmdb_ci" : apiName;
    }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getSysId() { return sysId; }
    public void setSysId(String sysId) { this.sysId = sysId; }
    public boolean isAdded() { return added; }
    public void setAdded(boolean added) { this.added = added; }
    public boolean isUpdated() { return updated; }
    public void setUpdated(boolean updated) { this.updated = updated; }

    public String getName() { return props.getProperty("name"); }
    public void setName(String name) { setProperty("name", name); }

    /** Sets one field of the CI; a null value is left out. */
    public void setProperty(String field, String value) {
        if (value == null) {
            props.remove(field);
        } else {
            props.setProperty(field, value);
        }
    }

    /** The CI's fields with its category. */
    public Properties getAllProps() {
        Properties all = new Properties();
        all.putAll(props);
        if (category != null) {
            all.setProperty("category", category);
        }
        return all;
    }
}
