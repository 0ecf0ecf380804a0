/*
 * Checks the property filter that TraversalSpecBuilder makes from a type-to-properties map and a
 * root object. A type with a property list must ask for exactly those paths, and a type with an
 * empty list must ask for all its properties with no path set. The object set must start at the
 * root folder and carry named traversal specs leading from folders through the datacenter host
 * folder and compute resources to the hosts' VMs.
 */
package com.calvodex.opmanager.vservers.vmware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The property filter of an inventory request: asked-for properties per type, and the walk from the root folder to the VMs. */
public class TraversalSpecBuilderTest {

    @Test
    void typesWithoutPathsAskForAllTheirProperties() {
        // A LinkedHashMap keeps insertion order, which the index-based propSet checks below rely
        // on: HostSystem first, VirtualMachine second.
        Map typeVsProps = new LinkedHashMap();
        typeVsProps.put("HostSystem", Arrays.asList("name", "vm"));
        // The empty list is the case meant to give all = true and a null path set.
        typeVsProps.put("VirtualMachine", Collections.emptyList());
        ManagedObjectReference root = new ManagedObjectReference();
        root.setType("Folder");
        root.setVal("group-d1");
        TraversalSpecBuilder builder = new TraversalSpecBuilder(typeVsProps);
        // The root must be set before constructPropFilterSpec builds the object set from it.
        builder.setObjectRef(root);

        PropertyFilterSpec spec = builder.constructPropFilterSpec();

        PropertySpec host = spec.getPropSet()[0];
        assertEquals("HostSystem", host.getType());
        assertFalse(host.getAll());
        assertArrayEquals(new String[]{"name", "vm"}, host.getPathSet());
        PropertySpec vm = spec.getPropSet()[1];
        assertTrue(vm.getAll());
        assertNull(vm.getPathSet());
        assertEquals("group-d1", spec.getObjectSet()[0].getObj().getVal());

        // from the root folder: folders -> datacenter host folder -> compute resource hosts -> host VMs
        Map<String, TraversalSpec> byName = new LinkedHashMap<>();
        // Each selection spec is cast to TraversalSpec and keyed by name; a plain SelectionSpec in
        // the set would fail the cast.
        for (SelectionSpec s : spec.getObjectSet()[0].getSelectSet()) {
            byName.put(s.getName(), (TraversalSpec) s);
        }
        assertEquals("childEntity", byName.get("visitFolders").getPath());
        assertEquals("hostFolder", byName.get("dcToHf").getPath());
        assertEquals("host", byName.get("crToH").getPath());
        assertEquals("vm", byName.get("hToVm").getPath());
    }
}
