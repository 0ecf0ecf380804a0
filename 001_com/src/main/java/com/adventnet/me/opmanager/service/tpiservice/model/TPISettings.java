/*
 * Holds one integration's stored settings, one TPIService row, and its key-value properties.
 * TPIDao fills it on reads and writes it on adds and updates. Callers read a property either as a
 * TPIProps or as a string that defaults to "".
 */
package com.adventnet.me.opmanager.service.tpiservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one integration (TPIService table): the product, the server and the credentials
 * it is reached with, its state, the permissions granted to it and its further settings
 * (TPIProps).
 */
public class TPISettings {
    /**
     * Null until TPIDao stores the settings or reads them back.
     */
    private Long id;
    private String productName;
    private String serverURL;
    private String userName;
    private String password;
    private String apikey;
    private int status;
    private long lastUpdatedTime;
    private String appinstanceid;
    private int consentStatus;
    /**
     * Both permissions default to "000" unless set otherwise.
     */
    private String incident_permission = "000";
    private String asset_permission = "000";
    private List<TPIProps> tpiProps = new ArrayList<TPIProps>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getServerURL() { return serverURL; }
    public void setServerURL(String serverURL) { this.serverURL = serverURL; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getApikey() { return apikey; }
    public void setApikey(String apikey) { this.apikey = apikey; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public long getLastUpdatedTime() { return lastUpdatedTime; }
    public void setLastUpdatedTime(long lastUpdatedTime) { this.lastUpdatedTime = lastUpdatedTime; }
    public String getAppinstanceid() { return appinstanceid; }
    public void setAppinstanceid(String appinstanceid) { this.appinstanceid = appinstanceid; }
    public int getConsentStatus() { return consentStatus; }
    public String getIncident_permission() { return incident_permission; }
    public void setIncident_permission(String incident_permission) { this.incident_permission = incident_permission; }
    public String getAsset_permission() { return asset_permission; }
    public List<TPIProps> getTpiProps() { return tpiProps; }
    /**
     * A null list is replaced by an empty one, so callers can iterate without checking.
     */
    public void setTpiProps(List<TPIProps> tpiProps) { this.tpiProps = tpiProps == null ? new ArrayList<TPIProps>() : tpiProps; }

    /** The setting of that key, or null. */
    public TPIProps getTPIPropWithKey(String key) {
        // Linear search that returns the first property whose key equals the given one; each
        // stored property must have a non-null key.
        for (TPIProps prop : tpiProps) {
            if (prop.getKey().equals(key)) {
                return prop;
            }
        }
        return null;
    }

    /** The value of the setting of that key; "" (its default) when it is absent. */
    public String getTPIPropValueWithKey(String key) {
        TPIProps prop = getTPIPropWithKey(key);
        // For a property with key "x" and value null, this gives "", the same as when no "x"
        // exists.
        return prop == null || prop.getValue() == null ? "" : prop.getValue();
    }
}
