package com.calvodex.opmanager.server.datacenter;

import java.util.Properties;

/**
 * One kind of data center entity (data center, floor, rack): kept as a managed object named after
 * the entity, with its associations (floors of a data center, racks of a floor, devices of a rack).
 * The int results are 0 on success or the message code of the failure.
 */
public interface DataCenterIntf {

    public String getFullName(String name);

    public int addObject(Properties props);

    public int updateObject(Properties props);

    public boolean deleteObject(String name);

    public Properties getProperties(String name);

    public boolean addManagedObject(Properties props);

    public boolean updateManagedObject(Properties props);

    public int associateObjects(Properties props);

    public int updateAssociation(Properties props);
}
