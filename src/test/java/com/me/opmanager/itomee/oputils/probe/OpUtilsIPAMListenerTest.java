/*
 * Checks routing in the Central's notification handler. The listener registered at start for type
 * 1502 receives an add request carrying a persistence data object with one CustomerInfo row, and
 * that row must then appear in the database. A request of an unregistered type must be refused
 * with false.
 */
package com.me.opmanager.itomee.oputils.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

// A probe's data reaches the module the start registered for it: the Central's handler hands it to the IPAM listener,
// which stores the rows it carries; data for a module nobody registered is refused.
public class OpUtilsIPAMListenerTest
{
    @Test
    void probeDataReachesRegisteredModule() throws Exception
    {
        TestServer.start();
        SPPNOCHandler handler = (SPPNOCHandler) NmsUtil.getAPI("SPPNOCHandler");
        assertTrue(handler.getListener(1502) instanceof OpUtilsIPAMListener);

        // Fully qualified because this persistence DataObject, which holds table rows, shares its
        // simple name with the communication DataObject imported above.
        com.adventnet.persistence.DataObject rows = DataAccess.constructDataObject();
        Row row = new Row("CustomerInfo");
        row.set("CUSTOMERID", 915L);
        row.set("CUSTOMERNAME", "from-probe");
        rows.addRow(row);
        HashMap<String, Object> notifyMap = new HashMap<>();
        // The operation type and the rows travel as entries of one map, which getDataObject wraps
        // into the message sent.
        notifyMap.put(OpUtilsIPAMListener.OPERATION_TYPE_STRING, OpUtilsIPAMListener.OPERATION_ADD);
        notifyMap.put(OpUtilsIPAMListener.DATA_OBJECT_STRING, rows);
        DataObject request = DataObjectUtil.getDataObject(notifyMap);
        request.setNotificationType(1502);
        request.setRegionID("probe-1");
        assertTrue(handler.notifyListener(request));

        try (Connection c = TestServer.db(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT CUSTOMERNAME FROM CustomerInfo WHERE CUSTOMERID = 915"))
        {
            assertTrue(rs.next());
            assertEquals("from-probe", rs.getString(1));
        }

        DataObject unknown = DataObjectUtil.getDataObject(new HashMap<>());
        // No listener is registered for this type, so notifyListener is expected to return false.
        unknown.setNotificationType(9999);
        assertFalse(handler.notifyListener(unknown));
    }
}
