/*
 * Holds a child entity object, its type string and the parent entity's property map; the
 * constructor sets all three once and the getters only read them back, so the references do not
 * change after construction.
 */
package com.calvodex.opmanager.vservers.templates;

import java.util.Map;

//This is just temporary structure to hold array of child object.
public class ArrayOfChildEntity {
    private String entityType = null;
    private Object entityArr = null;
    private Map parentEntityProps = null;

    public ArrayOfChildEntity(Object childObj,String type,Map parentProps)
    {
        this.entityArr = childObj;
        this.entityType = type;
        this.parentEntityProps = parentProps;
    }

    public String getType()
    {
        return this.entityType;
    }

    public Object getEntities()
    {
        return this.entityArr;
    }
    
    public Map getParentEntityProps()
    {
    	return this.parentEntityProps;
    }
}
