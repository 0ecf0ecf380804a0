/*
 * Checks that VM properties written through VMwareDBUtil can be read back by entity id. Setup
 * inserts an entity mapping and takes the id the database generates for it, then stores a props
 * row for that VM with two vCPUs, 2048 MB and powered on. The test updates vCPUs, memory and power
 * state, reads the VM's DataObject, and checks the new values and that the UUID it did not touch
 * is kept.
 */
package com.calvodex.opmanager.virtual.vmware.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import testsupport.TestServer;

/** A discovered VM's inventory properties updated through VMwareDBUtil and read back by its entity id. */
public class VMwareVMInventoryTest {

    /**
     * Generated by the database in start, not chosen by the test.
     */
    private static long vmEntityId;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // With RETURNING, PostgreSQL gives the insert a result set, so executeQuery can read
            // the new ENTITY_ID.
            ResultSet rs = st.executeQuery("insert into VwENTITYMOMAPPING (ENTITY_NAME, ENTITY_REFID, VCENTER_ID, ENTITY_TYPE) values ('inv-vm-1', 'vm-4711', 92000, 'VirtualMachine') returning ENTITY_ID");
            rs.next();
            vmEntityId = rs.getLong(1);
            // VM_ID is the entity id, which ties the props row to the mapping row.
            st.executeUpdate("insert into VwVMProps (VM_ID, VCENTER_ID, UUID, NUM_VCPU, MEMORY_MB, VM_POWERSTATE) values (" + vmEntityId + ", 92000, '4211-aa', 2, 2048, 'poweredOn')");
        }
    }

    @Test
    void updatedVMPropertiesAreReadBack() throws Exception {
        // Keys are VwVMProps column names; columns not named, such as UUID, are left as stored.
        Map newProps = new HashMap();
        newProps.put("NUM_VCPU", 4);
        newProps.put("MEMORY_MB", 8192);
        newProps.put("VM_POWERSTATE", "poweredOff");
        VMwareDBUtil.getInstance().updateEntityProperties(vmEntityId, "VirtualMachine", newProps);

        DataObject vmDO = VMwareDBUtil.getInstance().getVirtualMachineDO(vmEntityId);
        Iterator rows = vmDO.getRows("VwVMProps");
        assertTrue(rows.hasNext());
        Row vm = (Row) rows.next();
        // Read through Number so the check holds whether the column comes back as Integer or Long.
        assertEquals(4, ((Number) vm.get("NUM_VCPU")).intValue());
        assertEquals(8192, ((Number) vm.get("MEMORY_MB")).intValue());
        assertEquals("poweredOff", vm.get("VM_POWERSTATE"));
        assertEquals("4211-aa", vm.get("UUID"));
    }
}
