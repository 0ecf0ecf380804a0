/*
 * Checks how HyperVStoreData turns one WMI row into a poll value. Each row's values are fed to a
 * postfix expression, the result is gathered in a CollectedInfo keyed by the row's DeviceID, and
 * storeCollectedInfo then writes it to STATSDATA. The first test uses two per-core rows and checks
 * the stored values, including a negative result. The second gives a row lacking the expression's
 * variables and expects an error and no value.
 */
package com.calvodex.opmanager.virtual.hyperv.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** A Hyper-V poll's value: its expression over the WMI values of a row, stored per instance. */
public class HyperVPollValueTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Builds a poll for agent "hv-vm1" with stats enabled. Both tests use it with different ids
     * and names.
     */
    static PolledData pd(long id, String name) {
        PolledData pd = new PolledData();
        pd.setId(id);
        pd.setName(name);
        pd.setAgent("hv-vm1");
        pd.setOid("vm.cpu.usage.average");
        pd.setStatsEnabled(true);
        return pd;
    }

    @Test
    void perCoreValueIsStoredUnderItsCpuAndNegativeValuesAsZero() throws Exception {
        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Gives poll id 86001 a PolledData row matching the in-memory poll. The second test
            // writes nothing to the database and inserts no row.
            st.executeUpdate("insert into PolledData (ID, NAME, AGENT, OID) values (86001, 'HyperV-VMCPUUtilizationPerCore', 'hv-vm1', 'vm.cpu.usage.average')");
        }
        // The postfix form is built once and used for both rows.
        Vector postFix = new ExpressionEvaluator().convert_toPostFix("LoadPercentage-Offset");
        PolledData pd = pd(86001, "HyperV-VMCPUUtilizationPerCore");
        CollectedInfo info = new CollectedInfo();
        HyperVStoreData store = new HyperVStoreData();

        HashMap core0 = new HashMap();
        core0.put("LoadPercentage", "37");
        core0.put("Offset", "2");
        // DeviceID becomes the INSTANCE under which the value is stored.
        core0.put("DeviceID", "0");
        // 37 − 2 = 35.
        store.insertVmData(core0, "vm.cpu.usage.average", pd, postFix, info);
        HashMap core1 = new HashMap();
        core1.put("LoadPercentage", "1");
        core1.put("Offset", "5");
        core1.put("DeviceID", "1");
        // 1 − 5 = −4, which is expected to be stored as 0.
        store.insertVmData(core1, "vm.cpu.usage.average", pd, postFix, info);
        // Nothing reaches STATSDATA before this call; insertVmData only fills info.
        store.storeCollectedInfo(info);

        try (Connection c = TestServer.db(); Statement st = c.createStatement()) {
            // Ordering by INSTANCE puts "0" before "1", matching the reads below.
            ResultSet rs = st.executeQuery("select INSTANCE, VAL from STATSDATA where POLLID=86001 order by INSTANCE");
            rs.next();
            assertEquals("0", rs.getString(1));
            assertEquals(35.0, rs.getDouble(2));
            rs.next();
            assertEquals("1", rs.getString(1));
            assertEquals(0.0, rs.getDouble(2));
        }
    }

    @Test
    void rowWithoutTheExpressionsValuesIsAnError() {
        PolledData pd = pd(86002, "HyperV-vmMemoryUtilization");
        CollectedInfo info = new CollectedInfo();
        HashMap row = new HashMap();
        row.put("Other", "4");

        // The row has neither Used nor Total, so "Used*100/Total" cannot be evaluated.
        new HyperVStoreData().insertVmData(row, "vm.mem.usage.average", pd, new ExpressionEvaluator().convert_toPostFix("Used*100/Total"), info);

        assertTrue(info.getValues().isEmpty());
        // The error is recorded under the poll's key, the same key a value would have used.
        assertNotNull(info.getErrorMessage(pd.getKey()));
    }
}
