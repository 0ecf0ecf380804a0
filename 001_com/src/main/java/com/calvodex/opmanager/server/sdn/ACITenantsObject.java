/*
 * Holds one ACI tenant's fields and converts them to and from string properties. getProperties
 * adds each field to the inherited property set, and setField parses one key/value pair back into
 * the matching field, passing unknown keys to the superclass. The key names in the two methods
 * must stay paired, so that a set written by getProperties reads back through setField.
 */
package com.calvodex.opmanager.server.sdn;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * A tenant of an ACI fabric kept as a managed object; its own fields are stored in the
 * ACITenants table by RelationalACITenantsObject under the property names below.
 */
public class ACITenantsObject extends ManagedObject {

    /**
     * -1 marks an id or health that has not been set; getProperties still writes it, as "-1".
     */
    private long tenantId = -1;
    private String tenantName = null;
    private String nameAlias = null;
    private String description = null;
    private String dName = null;
    private String uid = null;
    private long aciId = -1;
    private int health = -1;

    public ACITenantsObject() {
        super();
    }

    public long getTenantId() { return tenantId; }
    public void setTenantId(long tenantId) { this.tenantId = tenantId; }
    public String getTenantName() { return tenantName; }
    public void setTenantName(String tenantName) { this.tenantName = tenantName; }
    public String getNameAlias() { return nameAlias; }
    public void setNameAlias(String nameAlias) { this.nameAlias = nameAlias; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDName() { return dName; }
    public void setDName(String dName) { this.dName = dName; }
    public String getUID() { return uid; }
    public void setUID(String uid) { this.uid = uid; }
    public long getACIId() { return aciId; }
    public void setACIId(long aciId) { this.aciId = aciId; }
    public int getHealth() { return health; }
    public void setHealth(int health) { this.health = health; }

    @Override
    public Properties getProperties() {
        Properties p = super.getProperties();
        // Numeric fields go straight to setProperty because String.valueOf never yields null here;
        // text fields go through put instead.
        p.setProperty("tenantId", String.valueOf(tenantId));
        put(p, "tenantName", tenantName);
        put(p, "nameAlias", nameAlias);
        put(p, "description", description);
        put(p, "dName", dName);
        put(p, "uid", uid);
        p.setProperty("aciId", String.valueOf(aciId));
        // Health is written under "healthScore" and setField reads the same key. Renaming only one
        // side would drop health on a round trip.
        p.setProperty("healthScore", String.valueOf(health));
        return p;
    }

    @Override
    protected boolean setField(String key, String value) {
        switch (key) {
            // Long.parseLong throws NumberFormatException for null, "" or non-numeric text. A bad
            // value therefore escapes setField instead of returning false.
            case "tenantId": tenantId = Long.parseLong(value); return true;
            case "tenantName": tenantName = value; return true;
            case "nameAlias": nameAlias = value; return true;
            case "description": description = value; return true;
            case "dName": dName = value; return true;
            case "uid": uid = value; return true;
            case "aciId": aciId = Long.parseLong(value); return true;
            case "healthScore": health = Integer.parseInt(value); return true;
            // Keys not matched above go to the inherited handling, and its result is returned as
            // is.
            default: return super.setField(key, value);
        }
    }
}
