/*
 * Checks OPMADCredentialHandler's list of business view ids for one pair of ids: an add stores the
 * given list, a modify replaces it whole, and removeDeletedBV takes one view out. Each step reads
 * the list back with getOPMADAuthConfig and compares it in order. The last call deletes the
 * configuration so later tests start without it.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The business views an AD domain's group filter may see: added, replaced on modify, and a deleted view dropped from every scope. */
class OPMADCredentialHandlerTest
{
    @Test
    void domainFilterScopesFollowTheBusinessViews() throws Exception
    {
        TestServer.start();
        OPMADCredentialHandler h = OPMADCredentialHandler.getInstance();
        HashMap props = new HashMap();
        props.put("BvIds", new Long[] {1750061L, 1750062L});
        props.put("operation", "add");
        h.updateOPMADDomainProps(props, 1750060L, 1750063L);
        assertArrayEquals(new Long[] {1750061L, 1750062L}, h.getOPMADAuthConfig(1750060L, 1750063L));

        props.put("BvIds", new Long[] {1750062L, 1750064L});
        props.put("operation", "modify");
        h.updateOPMADDomainProps(props, 1750060L, 1750063L);
        // 1750061 is gone because modify replaces the list rather than merging into it.
        assertArrayEquals(new Long[] {1750062L, 1750064L}, h.getOPMADAuthConfig(1750060L, 1750063L));

        h.removeDeletedBV(1750062L);
        // Only the deleted view leaves; 1750064 stays.
        assertArrayEquals(new Long[] {1750064L}, h.getOPMADAuthConfig(1750060L, 1750063L));
        com.calvodex.opmanager.server.ADCredentialHandler.getInstance().deleteADAuthConfig(1750060L, 1750063L);
    }
}
