package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A CI of the service desk instance as mapped to a managed object: its name, sys_id, class
 * (table) and the managed object's id; deleted once the instance confirmed its deletion.
 */
public class ServiceNowAsset implements TPIModelInterface {
    private String name;
    private String sys_id;
    private String sys_class_name;
    private long moid;
    private boolean deleted;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSys_id() { return sys_id; }
    public void setSys_id(String sys_id) { this.sys_id = sys_id; }
    public String getSys_class_name() { return sys_class_name; }
    public void setSys_class_name(String sys_class_name) { this.sys_class_name = sys_class_name; }
    public long getMoid() { return moid; }
    public void setMoid(long moid) { this.moid = moid; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
}
