/*
 * Wraps a vSphere folder, adding to the base identity fields the list of entity type names the
 * folder may contain.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VwFolderObject extends VwEntityObject
{
	private List<String> childTypes=Collections.EMPTY_LIST;
	public VwFolderObject()
	{
		super();
	}
	public VwFolderObject(ManagedEntity mEntity)
	{
		super(mEntity);
		setMObjectProperties(mEntity);
	}
	public void setMObjectProperties(ManagedEntity mEntity) 
	{
		Folder folderEntity=(Folder)mEntity;
		String[] childTypeList=folderEntity.getChildType();
		if(childTypeList!=null)
		{
			// A null array keeps the shared empty list; otherwise each name is copied in array
			// order.
			childTypes=new ArrayList();
			for(int k=0;k<childTypeList.length;k++)
			{
				childTypes.add(childTypeList[k]);
			}
		}
	}
	public List<String> getPossibleChildTypes()
	{
		return childTypes;
	}
}
