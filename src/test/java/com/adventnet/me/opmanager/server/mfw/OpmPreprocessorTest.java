package com.adventnet.me.opmanager.server.mfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.InternalUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class OpmPreprocessorTest
{
    // The start runs the pre-processor: with the failover add-on refused by the licence, this server
    // stays a primary without failover and records itself as the primary in BEFailOver.
    @Test
    void startLeavesThisServerPrimaryWithoutFailover() throws Exception
    {
        TestServer.start();
        assertTrue(NmsUtil.schemaLoaded);
        assertTrue(NmsUtil.primaryRole);
        assertFalse(NmsUtil.failOver);
        assertEquals("false", InternalUtil.getInternalProperty("NMS_BE_FAILOVER"));
        try (Connection c = TestServer.db();
             PreparedStatement ps = c.prepareStatement("select SERVERROLE from BEFailOver where HOSTADDRESS = ?")) {
            ps.setString(1, FailOverUtil.getLocalHostName());
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("PRIMARY", rs.getString(1));
            }
        }
    }
}
