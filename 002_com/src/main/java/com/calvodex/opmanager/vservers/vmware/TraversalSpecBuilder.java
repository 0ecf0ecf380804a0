/*
 * Turns a map from managed entity type to property paths into one PropertyFilterSpec for the
 * vSphere property collector. constructPropFilterSpec makes one PropertySpec per map entry. It
 * pairs them with a single ObjectSpec that starts at the reference given by setObjectRef, which
 * must be called first, and carries the traversal graph from buildTraversal. The graph is a set of
 * named specs that refer to each other by name, letting the collector walk from folders down to
 * hosts, VMs, datastores and networks.
 */
package com.calvodex.opmanager.vservers.vmware;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the property filter of a RetrieveProperties request: the walk of the inventory from
 * the object set with setObjectRef (folders, datacenters, compute resources, resource pools,
 * hosts and their VMs, datastores and networks) and, per entity type of the map given to the
 * constructor, the properties to collect.
 */
public class TraversalSpecBuilder {

    /**
     * Values may be String arrays or collections of Strings; anything else asks for all properties
     * of that type.
     */
    private Map typeVsProps = null;
    private ManagedObjectReference objectRef = null;

    public TraversalSpecBuilder(Map typeVsProps) {
        this.typeVsProps = typeVsProps;
    }

    public void setObjectRef(ManagedObjectReference objectRef) {
        this.objectRef = objectRef;
    }

    public PropertyFilterSpec constructPropFilterSpec() {
        List<PropertySpec> propSpecs = new ArrayList<PropertySpec>();
        for (Iterator iter = typeVsProps.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            PropertySpec pSpec = new PropertySpec();
            pSpec.setType((String) entry.getKey());
            Object props = entry.getValue();
            String[] pathSet = null;
            if (props instanceof String[]) {
                pathSet = (String[]) props;
            } else if (props instanceof Collection) {
                // Collection elements must be Strings, or toArray fails with an
                // ArrayStoreException.
                pathSet = (String[]) ((Collection) props).toArray(new String[0]);
            }
            // A null or empty path list sets all to true. A VirtualMachine entry with no paths
            // collects every VM property, while one with name and runtime.powerState collects just
            // those two.
            if (pathSet == null || pathSet.length == 0) {
                pSpec.setAll(Boolean.TRUE);
            } else {
                pSpec.setAll(Boolean.FALSE);
                pSpec.setPathSet(pathSet);
            }
            propSpecs.add(pSpec);
        }

        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(objectRef);
        // With skip false, the start object itself is part of the result, not only the objects
        // reached from it.
        oSpec.setSkip(Boolean.FALSE);
        oSpec.setSelectSet(buildTraversal());

        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(propSpecs.toArray(new PropertySpec[propSpecs.size()]));
        pfSpec.setObjectSet(new ObjectSpec[]{oSpec});
        return pfSpec;
    }

    /**
     * A bare SelectionSpec is only a name, pointing to the TraversalSpec of that name elsewhere in
     * the select set.
     */
    private static SelectionSpec selection(String name) {
        SelectionSpec sSpec = new SelectionSpec();
        sSpec.setName(name);
        return sSpec;
    }

    private static TraversalSpec traversal(String name, String type, String path, SelectionSpec[] selectSet) {
        TraversalSpec tSpec = new TraversalSpec();
        tSpec.setName(name);
        tSpec.setType(type);
        tSpec.setPath(path);
        // Every traversal collects the objects it reaches as well as following them.
        tSpec.setSkip(Boolean.FALSE);
        tSpec.setSelectSet(selectSet);
        return tSpec;
    }

    private SelectionSpec[] buildTraversal() {
        // rpToRp names itself, so nested resource pools are followed to any depth, and each pool's
        // VMs are reached through rpToVm.
        SelectionSpec[] rpSelect = new SelectionSpec[]{selection("rpToRp"), selection("rpToVm")};
        TraversalSpec rpToRp = traversal("rpToRp", "ResourcePool", "resourcePool", rpSelect);
        TraversalSpec rpToVm = traversal("rpToVm", "ResourcePool", "vm", new SelectionSpec[0]);
        TraversalSpec crToRp = traversal("crToRp", "ComputeResource", "resourcePool", rpSelect);
        TraversalSpec crToH = traversal("crToH", "ComputeResource", "host", new SelectionSpec[0]);
        TraversalSpec crToDs = traversal("crToDs", "ComputeResource", "datastore", new SelectionSpec[0]);
        TraversalSpec hToVm = traversal("hToVm", "HostSystem", "vm", new SelectionSpec[]{selection("visitFolders")});
        TraversalSpec hToDs = traversal("hToDs", "HostSystem", "datastore", new SelectionSpec[0]);
        TraversalSpec dcToHf = traversal("dcToHf", "Datacenter", "hostFolder", new SelectionSpec[]{selection("visitFolders")});
        TraversalSpec dcToVmf = traversal("dcToVmf", "Datacenter", "vmFolder", new SelectionSpec[]{selection("visitFolders")});
        TraversalSpec dcToDs = traversal("dcToDs", "Datacenter", "datastore", new SelectionSpec[]{selection("visitFolders")});
        TraversalSpec dcToNet = traversal("dcToNet", "Datacenter", "network", new SelectionSpec[]{selection("visitFolders")});
        // visitFolders follows a folder's child entities and recurses into subfolders by naming
        // itself. From each child it continues with the spec for that child's type: for example
        // the root folder leads to a Datacenter, dcToHf to its host folder, visitFolders again to
        // a ComputeResource, crToH to its hosts and hToVm to their VMs.
        TraversalSpec visitFolders = traversal("visitFolders", "Folder", "childEntity",
                new SelectionSpec[]{selection("visitFolders"), selection("dcToHf"), selection("dcToVmf"), selection("dcToDs"),
                        selection("dcToNet"), selection("crToH"), selection("crToRp"), selection("crToDs"),
                        selection("hToVm"), selection("hToDs"), selection("rpToVm")});
        // Every name a SelectionSpec refers to must be among these top-level specs, since the
        // collector resolves the names only within this set.
        return new SelectionSpec[]{visitFolders, dcToVmf, dcToHf, dcToDs, dcToNet, crToH, crToRp, crToDs, hToVm, hToDs, rpToRp, rpToVm};
    }
}
