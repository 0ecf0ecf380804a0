/*
 * Base for the vSphere entity wrappers: the constructor reads a managed entity's reference id,
 * type, name and config status, then resolves a parent id and type by entity kind. Subclass
 * constructors call this first and then their own setMObjectProperties, which replaces configProps
 * with type-specific values. The no-argument constructor leaves every field at its default, and
 * only the MOR id and MOID have setters.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Collections;
import java.util.Map;

public abstract class VwEntityObject 
{
	protected String entityMorId= null;
	protected String entityType= null;
	protected String entityParentMorId= null;
	protected String entityParentType= null;
	protected String entityName= null;
	protected String entityStatus= null;
	/**
	 * Starts at -4 and changes only through setEntityMOID; nothing here derives it from the
	 * entity.
	 */
	protected Long entityMoid=new Long(-4);
	
	/**
	 * Public and initially the shared immutable empty map; each subclass assigns a new HashMap in
	 * setMObjectProperties before adding keys.
	 */
	public Map  configProps=Collections.EMPTY_MAP;

	
	public VwEntityObject()
	{
		super();
	}
	
	public VwEntityObject(ManagedEntity mEntity) 
	{
		super();
		ManagedObjectReference eMOR = mEntity.getMOR();
		entityMorId      = eMOR.getVal();
		entityType       = eMOR.getType();
		entityName		 = mEntity.getName();
		try
		{
			// Set before the lookup so that, if reading the config status throws, the status stays
			// gray rather than null.
			entityStatus     = "gray";
			entityStatus	 = mEntity.getConfigStatus().name(); 
		}
		catch(Exception ee)
		{
            ee.printStackTrace();
        }
		// A port group's parent is its distributed switch, a VM's is its resource pool or vApp,
		// and anything else uses getParent, which can leave both parent fields null for a root
		// entity.
		if(entityType.equals("DistributedVirtualPortgroup"))
		{
			DistributedVirtualPortgroup dvPortGroupEntity = (DistributedVirtualPortgroup) mEntity;
			entityParentMorId=dvPortGroupEntity.getConfig().getDistributedVirtualSwitch().getVal();
			entityParentType="VmwareDistributedVirtualSwitch";
		}
		else if(entityType.equals("VirtualMachine"))
		{
			VirtualMachine vm = (VirtualMachine) mEntity;
			try
			{	
				ResourcePool rp=vm.getResourcePool();
				entityParentMorId=rp.getMOR().getVal();
				entityParentType="ResourcePool";
				if(rp instanceof VirtualApp)
				{
					entityParentType="VirtualApp";
				}
			}
			catch(Exception e)
			{
				
			}
		}
		else
		{
			if(mEntity.getParent() != null) 
			{
				ManagedObjectReference parentMOR = mEntity.getParent().getMOR();
				entityParentMorId  = parentMOR.getVal();
				entityParentType   = parentMOR.getType();
            }
		}
		
	}
	public void setEntityMORId(String morId)
	{
		entityMorId=morId;
	}
	public String getEntityMORId()
	{
		return entityMorId;
	}
	public String getParentMORId() 
	{
		return entityParentMorId;
	}
	public String getEntityType() 
	{
		return entityType;
	}
	public String getEntityName() 
	{
		return entityName;
	}
	public String getParentType() 
	{
		return entityParentType;
	}
	public String getEntityStatus() 
	{
		return entityStatus;
	}
	public void setEntityMOID(Long moid) 
	{	
		this.entityMoid=moid;
	}
	public Long getEntityMOID()
	{
		return entityMoid;
	}
	public Map getMObjectProperties()
	{
		return configProps;
	}
	protected abstract void setMObjectProperties(ManagedEntity mEntity);
}
